import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and reaches into it by reflection: the host
 * loads the game's classes through its own MIDlet class loader, so the copies the tests compile
 * against are not the ones that run. Keys go through the canvas's own keyPressed and keyReleased.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 'm', KEY_HASH = 'j', KEY_5 = 'g';

    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static boolean teeing;
    private static Emulator current;

    final Object midlet;
    final ClassLoader loader;
    final Object canvas;

    private Emulator(Object midlet) throws Exception {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
        Object c = null;
        for (int i = 0; i < 200 && c == null; i++) {
            Thread.sleep(25);
            c = get("FOOTBALL2009.gameScreen");
        }
        canvas = c;
    }

    /** Starts a fresh MIDlet with in-memory record stores; frames run every 10 ms. */
    static Emulator start() throws Exception {
        return start("memory");
    }

    /** rms is "memory" or "file"; file stores live under the user's home and survive a restart. */
    static Emulator start(final String rms) throws Exception {
        // A test that failed before its stop() leaves its MIDlet running; it ends here.
        if (current != null) {
            current.stop();
        }
        if (!teeing) {
            teeing = true;
            System.setOut(new PrintStream(new Tee(System.out), true));
            System.setErr(new PrintStream(new Tee(System.err), true));
        }
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", rms, "--resizableDevice", "320", "240", "FOOTBALL2009"});
            }
        });
        host.setDaemon(true);
        host.start();
        Object midlet = null;
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("FOOTBALL2009")) {
                break;
            }
            midlet = null;
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        Emulator e = new Emulator(midlet);
        e.set("GameCanvas.frameRate", 100);
        current = e;
        return e;
    }

    /** Everything the MIDlet and the host printed since the last call. */
    static String takeOutput() {
        synchronized (output) {
            String s = output.toString();
            output.reset();
            return s;
        }
    }

    /** Ends the game loop, which destroys the MIDlet. */
    void stop() throws Exception {
        set("GameCanvas.running", false);
        // The next MIDlet may start only when this one's threads have ended.
        for (int i = 0; i < 400 && midletThreadAlive(); i++) {
            Thread.sleep(25);
        }
    }

    private static boolean midletThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("MIDletThread")) {
                return true;
            }
        }
        return false;
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** Reads a path such as "GameState.homeTeam.score": a class, a static field, then fields. */
    Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = field(type(parts[0]), parts[1]).get(null);
        for (int i = 2; i < parts.length; i++) {
            if (Character.isDigit(parts[i].charAt(0))) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i]));
            } else {
                value = field(value.getClass(), parts[i]).get(value);
            }
        }
        return value;
    }

    int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean getBool(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> c = target == null ? type(owner) : target.getClass();
        Field f = field(c, path.substring(dot + 1));
        if (f.getType() == byte.class) {
            value = Byte.valueOf(((Number) value).byteValue());
        }
        f.set(target, value);
    }

    /** Calls a static method of the game with int, boolean or object arguments. */
    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Calls a method of one of the game's objects, such as a player. */
    Object callOn(Object target, String method, Object... args) throws Exception {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    long frame() throws Exception {
        return ((Long) get("GameCanvas.frameTicks")).longValue();
    }

    /** Lets n frames pass. */
    void frames(int n) throws Exception {
        long end = frame() + n;
        long deadline = System.currentTimeMillis() + 20000 + n * 200L;
        while (frame() < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the game loop stopped");
            }
            Thread.sleep(2);
        }
    }

    private static final int[] KEY_FOR_FACING = {'r', 't', 'y', 'h', 'n', 'b', 'v', 'f'};

    /** The keypad letter that runs the user's player towards (x, y) on the pitch. */
    int keyTowards(int x, int y) throws Exception {
        int dx = x - getInt("Control.activePlayer.posX"), dy = y - getInt("Control.activePlayer.posY");
        return KEY_FOR_FACING[(Integer) call("Footballer", "facing", dx, dy)];
    }

    boolean userHasBall() throws Exception {
        return get("Footballer.ballOwner") != null && getInt("Footballer.ballOwner.team.side") == 0;
    }

    /** Presses a key and leaves it down; the game sees it on its next frame. */
    void press(int code) throws Exception {
        canvasKey("keyPressed", code);
    }

    private void canvasKey(String method, int code) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, Integer.valueOf(code));
    }

    /** Presses a key for two frames and releases it for two. */
    void key(int code) throws Exception {
        hold(code, 2);
    }

    void hold(int code, int frames) throws Exception {
        canvasKey("keyPressed", code);
        frames(frames);
        canvasKey("keyReleased", code);
        frames(2);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given number of frames for the condition. */
    boolean await(int maxFrames, Condition c) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (c.holds()) {
                return true;
            }
            frames(1);
        }
        return c.holds();
    }

    boolean awaitState(final int state, int maxFrames) throws Exception {
        return await(maxFrames, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameCanvas.currentState") == state;
            }
        });
    }

    boolean awaitMenu(final int subState, int maxFrames) throws Exception {
        return await(maxFrames, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameCanvas.currentState") == 2 && getInt("GameCanvas.subState") == subState;
            }
        });
    }

    /** From a fresh start: sound off, past the intro, to the title screen (state 8). */
    void bootToTitle() throws Exception {
        if (!awaitState(9, 3000)) {
            throw new IllegalStateException("no sound prompt");
        }
        key(SELECT);
        if (!awaitState(8, 3000)) {
            throw new IllegalStateException("no title");
        }
        frames(20);
    }

    /** From a fresh start to the main menu, with the purchase set as paid by this test code. */
    void toMainMenu() throws Exception {
        bootToTitle();
        set("GameCanvas.cupStatus", 4);
        Thread.sleep(1100);
        key(KEY_5);
        if (!awaitMenu(101, 300)) {
            throw new IllegalStateException("no main menu");
        }
    }

    /** Main-menu item: 0 World Cup ... 6 quit, reached by turning the reel down. */
    void chooseMenuItem(int item) throws Exception {
        for (int i = 0; i < 7 && getInt("GameCanvas.menuSelection") != item; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** From the team grid (103): the cursor moves to each team, then kits and pitch as they come. */
    void pickTeamsAndStart(int home, int away) throws Exception {
        pickTeam(home);
        if (getInt("GameCanvas.subState") == 103) {
            pickTeam(away);
        }
        if (!awaitMenu(117, 100)) {
            throw new IllegalStateException("no kit screen");
        }
        keys(SELECT, SELECT);
        if (!awaitState(4, 1500)) {
            throw new IllegalStateException("the match did not start");
        }
    }

    /** Moves the team grid's cursor to team and confirms it. */
    void pickTeam(int team) throws Exception {
        for (int i = 0; i < 8 && getInt("GameCanvas.teamCursor") / 4 != team / 4; i++) {
            key(RIGHT);
        }
        for (int i = 0; i < 4 && getInt("GameCanvas.teamCursor") != team; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** A friendly from the main menu to the kick-off: the tutorial of a first match and the walk-out are skipped. */
    void startFriendly(int home, int away) throws Exception {
        chooseMenuItem(1);
        awaitMenu(103, 100);
        pickTeamsAndStart(home, away);
        skipTutorial();
        awaitKickOff();
    }

    /** A first match starts as the tutorial: the left soft key skips it into the match. */
    void skipTutorial() throws Exception {
        frames(5);
        if (getInt("GameCanvas.gameType") == 6) {
            key(LEFT_SOFT);
            if (!awaitState(4, 100)) {
                throw new IllegalStateException("the tutorial was not skipped");
            }
        }
    }

    /** Skips a walk-out and waits until the kick-off can be taken. */
    void awaitKickOff() throws Exception {
        frames(3);
        if (getInt("GameState.gameScreen") >= 101) {
            key(RIGHT_SOFT);
        }
        boolean ready = await(400, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameState.gameScreen") == 2 && getInt("GameState.subScreen") == 3;
            }
        });
        if (!ready) {
            throw new IllegalStateException("no kick-off");
        }
    }

    /** Moves the match clock on by ms of real time. */
    void fastForward(long ms) throws Exception {
        set("GameCanvas.elapsedMs", Long.valueOf(((Long) get("GameCanvas.elapsedMs")).longValue() + ms));
    }

    private static final class Tee extends OutputStream {
        private final OutputStream out;

        Tee(OutputStream out) {
            this.out = out;
        }

        public void write(int b) {
            synchronized (output) {
                output.write(b);
            }
            try {
                out.write(b);
            } catch (java.io.IOException e) {
                // the console is gone; the copy is kept
            }
        }
    }
}
