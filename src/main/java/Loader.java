// Loads the race's bottom bar: one strip of seven slots, the six power-ups and the empty slot.
public final class Loader {

    public Loader() {
        GameScreen.hudBar = new GameEngine(GameEngine.loadBytes(33554700));
    }
}
