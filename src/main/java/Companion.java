// The player's companion: it keeps beside him and attacks when he does.
public final class Companion extends Actor {

    Companion(short[] data) {
        super(data);
    }

    // walks to its place behind the player, on his feet's level
    public final void syncToPlayer() {
        PlayerActor leader = GameScreen.player;
        int goalX = leader.x + (leader.facingLeft ? 30 : -30);
        int step = Math.max(-4, Math.min(4, goalX - x));
        x += step;
        y = leader.y;
        facingLeft = leader.facingLeft;
        if (state != 67 || isAnimEnd()) {
            setAnimation(step != 0 ? 12 : 0);
        }
    }

    public final void syncAttack() {
        if (state != 67) {
            setAnimation(67);
        }
    }
}
