/*
 * A pitch object: a position in 8.8 pitch units (x along the pitch, y across it, worldZ the
 * height), a Collision sheet to draw it with and a frame sequence played from that sheet's run
 * entries. readEntities builds every object from the "/bo" stream; renderSprites in GameCanvas
 * projects, depth-sorts and draws them. Each run entry holds a frame in its low byte and the
 * ticks that frame shows in its high byte.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Entity {
    /** Role codes: what an object is on the pitch. */
    static final int ROLE_PLAYER = 0;
    static final int ROLE_BALL = 2;
    static final int ROLE_GOAL = 3;
    static final int ROLE_SCENERY = 4;
    static final int ROLE_OVERLAY = 5;
    static final int ROLE_MARKER = 6;
    static final int ROLE_AIM = 7;
    static final int ROLE_LEADER = 8;

    static Entity[] entities;
    static int entityCount;
    static Entity[] sortedEntities;
    static int sortedCount;
    /** Effect objects drawn by the HUD and the menus rather than by the sorted pass. */
    static Entity overlay;
    static Entity marker;
    static Entity aimSprite;
    static Entity leader;
    /** Scenery that the camera places beside the part of the pitch in view. */
    static Entity scenery;
    /** Ground marker of a lofted ball: mode 1 while it flies, hidden once it lands. */
    static int markerMode;
    static int markerX;
    static int markerY;
    static boolean markerHidden;
    /** Ground-level screen position of the ball, which its depth is sorted by. */
    static int ballScreenX;
    static int ballScreenZ;
    /** The last trailLength ball positions of a struck shot, trailStride ints each (x, y, z). */
    static final int trailStride = 3;
    static final int trailLength = 4;
    static int[] trail = new int[trailLength * trailStride];
    static boolean pathRecorded;
    /** State of the ball: 0 in play, 7 dead, 9 a powered shot. */
    static int ballState;
    static boolean replaying;

    int role;
    /** 2 is drawn before the sorted pass, 3 is never projected, sorted or updated there. */
    int kind;
    /** Only state 0 is updated by the simulation pass. */
    int state;
    boolean visible;
    boolean finished;
    int posX;
    int posY;
    int worldZ;
    int velX;
    int velY;
    int velZ;
    /** World pixel position after project: screenZ is the row, which orders the drawing. */
    int screenX;
    int screenZ;
    Collision sheet;
    int sheetIndex;
    int firstSequence;
    int animationId;
    int frame;
    /** Position in the run entries of the sequence and ticks left on the current frame. */
    int runPos;
    int ticksLeft;
    boolean looping;
    boolean flipX;
    /** Colour mode handed to the sheet: 0 home kit, 1 away kit, 3 keeper kit. */
    int drawMode;

    /**
     * Reads a u16 count, then per object its role, kind, sheet index and first sequence (u8
     * each) and its position in whole pitch units (s16 x, s16 y).
     */
    static void readEntities(DataInputStream stream) throws IOException {
        entityCount = stream.readUnsignedShort();
        entities = new Entity[entityCount];
        sortedEntities = new Entity[entityCount];
        int[] filled = new int[2];
        for (int i = 0; i < entityCount; i++) {
            int role = stream.readUnsignedByte();
            Entity e;
            if (role == ROLE_PLAYER) {
                int side = filled[0] < 11 ? 0 : 1;
                Footballer f = new Footballer(GameState.teams[side], filled[side]);
                GameState.teams[side].players[filled[side]++] = f;
                if (f.isGoalkeeper) {
                    GameState.teams[side].goalkeeper = f;
                }
                e = f;
            } else {
                e = new Entity();
            }
            e.role = role;
            e.kind = stream.readUnsignedByte();
            e.sheetIndex = stream.readUnsignedByte();
            e.firstSequence = stream.readUnsignedByte();
            e.posX = stream.readShort() << 8;
            e.posY = stream.readShort() << 8;
            switch (role) {
            case ROLE_BALL:
                GameState.ball = e;
                break;
            case ROLE_SCENERY:
                scenery = e;
                break;
            case ROLE_OVERLAY:
                overlay = e;
                break;
            case ROLE_MARKER:
                marker = e;
                break;
            case ROLE_AIM:
                aimSprite = e;
                break;
            case ROLE_LEADER:
                leader = e;
                break;
            }
            entities[i] = e;
        }
    }

    /** Starts sequence seq of the sheet at its first entry; a sequence that ends stops there unless it loops. */
    void setFrame(int seq, boolean loop) {
        animationId = seq;
        looping = loop;
        finished = false;
        runPos = 0;
        if (sheet == null || seq >= sheet.frameRunCount.length || sheet.frameRunCount[seq] == 0) {
            frame = seq;
            ticksLeft = 0;
            return;
        }
        loadEntry();
    }

    private void loadEntry() {
        int entry = sheet.runData[sheet.frameRunStart[animationId] + runPos];
        frame = entry & 0xFF;
        ticksLeft = entry >> 8 & 0xFF;
    }

    /** One tick of the sequence: the frame changes when its ticks run out. */
    void update() {
        if (finished || sheet == null || animationId >= sheet.frameRunCount.length) {
            return;
        }
        int count = sheet.frameRunCount[animationId] & 0xFF;
        if (count == 0 || --ticksLeft > 0) {
            return;
        }
        if (runPos + 1 >= count) {
            if (!looping) {
                finished = true;
                return;
            }
            runPos = 0;
        } else {
            runPos++;
        }
        loadEntry();
    }

    /** Projects the position to world pixels and tells whether it falls in the camera's view. */
    void project(int camX, int camY) {
        if (role == ROLE_SCENERY) {
            // The camera sets this object's place directly.
            visible = true;
            return;
        }
        GameCanvas.project(posX, posY, worldZ);
        screenX = GameCanvas.screenX;
        screenZ = GameCanvas.screenY;
        visible = screenX > camX - 64 && screenX < camX + 384 && screenZ > camY - 64 && screenZ < camY + 304;
        if (role == ROLE_BALL) {
            GameCanvas.project(posX, posY, 0);
            ballScreenX = GameCanvas.screenX;
            ballScreenZ = GameCanvas.screenY;
        }
    }

    /** Draws the current frame relative to the camera and records it for the replay. */
    void draw(Graphics g, int camX, int camY) {
        if (sheet == null) {
            return;
        }
        int x = screenX - camX;
        int y = screenZ - camY;
        sheet.drawRegions(g, x, y, flipX, false, frame, drawMode);
        GameCanvas.writePacketEntry(sheetIndex, x, y, flipX, false, frame, drawMode);
    }

    /** Called on the ball once per simulated frame: keeps the trail of a struck shot. */
    void recordTrail() {
        if (!pathRecorded) {
            return;
        }
        System.arraycopy(trail, 0, trail, trailStride, trail.length - trailStride);
        trail[0] = posX;
        trail[1] = posY;
        trail[2] = worldZ;
    }

    /** Places the ball at (x, y) in 8.8 units, at rest and free. */
    static void placeBall(int x, int y) {
        Entity ball = GameState.ball;
        ball.posX = x;
        ball.posY = y;
        ball.worldZ = 0;
        ball.velX = ball.velY = ball.velZ = 0;
        Footballer.ballOwner = null;
        Footballer.ballHolder = null;
    }

    /** True when the ball past a goal line lies wide of the posts, so the goal does not cover it. */
    static boolean isWideOfPosts() {
        return Math.abs(GameState.ball.posY) > GameState.POST_Y;
    }
}
