/**
 * Runs a level's rival racer: the constructor reads health, fire rate and cumulative weapon odds
 * from the current level's tables, and update shows the level's start message when the racer nears
 * the current segment, then taunts according to its gap to the player and their speeds.
 */
public final class RaceSprite extends WeaponRacer {

    public RaceSprite() {
        super(10, 15 + Levels.levelRecords[GameEngine.currentLevel][13],
              Levels.levelRecords[GameEngine.currentLevel][13]);
        health    = Levels.levelRecords[GameEngine.currentLevel][15];
        maxHealth = health;
        // A record value of 3 gives (1164-252)/9 = 101.
        WeaponRacer.fireRate = (1164 - 84 * Levels.levelRecords[GameEngine.currentLevel][8]) / 9;
        thresholdFire    = Levels.bossWeaponOdds[GameEngine.currentLevel][0];
        // Each bound adds the next odds to the previous one, forming running totals.
        thresholdMid     = thresholdFire    + Levels.bossWeaponOdds[GameEngine.currentLevel][1];
        thresholdLow     = thresholdMid     + Levels.bossWeaponOdds[GameEngine.currentLevel][2];
        thresholdHigh    = thresholdLow     + Levels.bossWeaponOdds[GameEngine.currentLevel][3];
        thresholdSpecial = thresholdHigh    + Levels.bossWeaponOdds[GameEngine.currentLevel][4];
        thresholdMax     = thresholdSpecial + Levels.bossWeaponOdds[GameEngine.currentLevel][5];
    }

    public final void update(int player) {
        // Close to the current segment while still initialized: show the level's start message
        if (trackIndex - GameObject.game.segment <= 4 && GameScreen.initialized) {
            GameScreen.showMessage(
                GameEngine.getString(Constants.startMessages[GameEngine.currentLevel]));
            GameScreen.initialized  = false;
            GameScreen.showingDialog    = true;
            GameScreen.hintTimer = 10000;
            return;
        }

        super.update(player);

        // Random message depending on the gap to the player and relative speed
        if (GameScreen.initialized || GameScreen.loadingScreen) return;
        int gap = MathUtils.trackGap(this, GameScreen.player, true);
        // Below -3 this racer trails by over 3 points while the player is faster; above 3 it leads
        // while slower.
        if (gap < -3 && GameScreen.player.speed > this.speed) {
            GameScreen.showMessage(
                GameEngine.getString(Constants.behindMessages[MathUtils.nextRandomAbs(4)]));
        } else if (gap > 3 && GameScreen.player.speed < this.speed) {
            GameScreen.showMessage(
                GameEngine.getString(Constants.aheadMessages[MathUtils.nextRandomAbs(4)]));
        }
    }
}
