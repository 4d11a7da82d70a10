package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTest extends GameTestBase {

    private static Actor actorOf(int record) {
        return MainCanvas.slotOf[record] < 0 ? null : MainCanvas.actors[MainCanvas.slotOf[record]];
    }

    @Test
    public void walkingIntoThePickupGivesTheWeaponWithItsText() {
        PlayerCharacter player = MainCanvas.player;
        Actor pickup = actorOf(14);
        int rounds = PlayerCharacter.slotCharges[1][1];
        Input.keyDown(8);
        for (int i = 0; i < 100 && pickup.action != 2; i++) {
            frames(1);
        }
        Input.keyUp(8);
        assertEquals("\u5f97\u5230\u6b66\u5668\u53cc\u67aa", ((String[]) pickup.floatingTexts.elementAt(0))[0]);
        assertEquals(1, player.stats[34]);
        assertEquals(rounds + 30, player.stats[35]);
        frames(10);
        assertNull(actorOf(14));
    }

    @Test
    public void healthFromACrateStopsAtTheMaximum() {
        PlayerCharacter player = MainCanvas.player;
        Actor crate = actorOf(25);
        player.stats[1] = 90;
        player.posX = crate.posX - (24 << 8);
        frames(2);
        crate.tryHitReaction(100);
        frames(20);
        hold(8, 8);
        assertEquals(player.stats[2], player.stats[1]);
    }
}
