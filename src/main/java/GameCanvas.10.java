import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

    static int index;
    static int value;
    static int frameCounter;

    static boolean soundEnabled = true;
    static boolean musicEnabled = true;

    static Image backgroundImage;
    static Graphics bufferGraphics;
    static Image backgroundImage2;
    static Image cursorImage;
    static Image fontImage;

    public static int baseY = 145;
    public static boolean attackPressed;
    private static boolean areaVisible;

    public static int fadeStep;
    public static int fadeStart;
    public static boolean fadingIn;

    static short[] highScores;
    static int frameCounter2;
    static boolean blinkToggle;
    static boolean needsRedraw2;

    private static long[] hashBuffer;
    private static int keyPressedMask;
    static int gameMode;
    static Random rng;
    static byte[] saveBuffer;
    static int gridSize;
    static int scrollOffset2;
    static int lastX;
    static int lastZ;
    static int colCount;
    static int lastFrame;

    static short[][] animFrames;
    static byte[] frameFlags;
    static String[] labels;
    static String[][] itemNames;
    private static boolean awayToggle;
    static int gridH;
    static byte[][] boardGrid;
    private static Graphics screenGraphics;
    public static boolean drawingHud;
    public static Image menuBackground;
    private static short[] layerAIndex;
    private static short[] layerBIndex;
    private static short[] layerCIndex;
    private static byte[] layerAFlags;
    private static byte[] layerBFlags;
    private static byte[] layerCFlags;
    static int bannerOffsetA;
    public static int frameDelay;

    private static int cameraWidth;
    private static int cameraHeight;
    private static int timeIndex;
    private static int difficultyIndex;
    private static int cupTrophyState;

    static int cfgB;
    protected static int cameraX;
    protected static int cameraY;
    static int pageIndex;
    static int introTicks;
    static int followMode;
    static int pathLength;
    static int pathStride;
    static int pathTile;
    static int pathFlags;
    static int pathExtra;
    private static final int[] flipXMask;
    private static final int[] flipYMask;
    static final short[] particleX;
    static final short[] particleY;
    static final byte[] particleSize;
    static final byte[] particleSpeed;
    static final int[] particleColor;
    static int frameTick;
    static boolean cutsceneActive;
    static byte[] recordBuffer2;
    public static int scrollOffset;
    static byte cupStatus;
    static int pauseTicks;
    static String emptyText3;
    static String emptyText2;


    private static void drawLayers(int x0, int z0, int x1, int z1) {
        int skip = 179 - x1 + x0;
        // This is the buffer pixel column of the first tile, wrapped at 336. For x0=25 it is 400 %
        // 336 = 64.
        int x = ((x0 << 4) % 336);

        // The layers are drawn in the order C, A, B, so each later layer covers the earlier ones.
        // Their tilesets are 5, 8 and 8 tiles wide.
        drawTileLayer(fontImage, layerCIndex, layerCFlags, 5, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
        drawTileLayer(backgroundImage2, layerAIndex, layerAFlags, 8, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
        drawTileLayer(cursorImage, layerBIndex, layerBFlags, 8, x0, z0, x1, z1, 0, 0, 0, 0, 0, 0, (short) 0, skip, x);
    }

    // Draws 16x16 tiles into a buffer that wraps at 336x256.
    private static void drawTileLayer(Image image, short[] tileIndices, byte[] tileFlags, int tilesetWidth, int tx0, int tz0, int tx1, int tz1, int pxMin, int pzMin, int pxMax, int pzMax, int scaleX, int scaleZ, short tileWidthPx, int rowSkip, int x) {
        // The map is 180 tiles wide, so a tile's index is row * 180 + column. After a row ends one
        // past tx1, adding rowSkip lands on tx0 of the next row. For tx0=10 and tx1=29, rowSkip is
        // 160, so index goes from 30 to 190.
        int index = tz0 * 180 + tx0;
        int py = ((tz0 << 4) % 256);
        for (int tz = tz0; tz <= tz1; tz++) {
            int px = x;
            for (int tx = tx0; tx <= tx1; tx++) {
                short tile = tileIndices[index];
                // Flip flags are packed four tiles per byte. index >> 2 picks the byte, and index
                // % 4 picks that tile's masks.
                byte flip = tileFlags[index >> 2];
                // Tile values of 0xFF and above are never drawn, but index and px still advance.
                if (tile < 0xFF) {
                    int flipx = flip & flipXMask[index % 4];
                    int flipy = flip & flipYMask[index % 4];
                    int r = Room.flipRotation(flipx != 0, flipy != 0);
                    // The tileset cell comes from the tile number. Tile 13 in an 8-wide set is
                    // column 5, row 1, which gives imgX 80 and imgY 16.
                    int imgX = (tile % tilesetWidth) << 4;
                    int imgY = (tile / tilesetWidth) << 4;
                    // Clipping to one 16x16 cell lets the unrotated path draw the whole tileset
                    // offset so that only this tile shows. Rotated tiles use drawRegion instead.
                    bufferGraphics.setClip(px, py, 16, 16);
                    if (r == 0) {
                        bufferGraphics.drawImage(image, px - imgX, py - imgY, 0);
                    } else {
                        bufferGraphics.drawRegion(image, imgX, imgY, 16, 16, r, px, py, 0);
                    }
                }
                index++;
                px += 16;
                if (px >= 336)
                    px -= 336;
            }
            index += rowSkip;
            py += 16;
            if (py >= 256)
                py -= 256;
        }
    }

    private static void drawClipped(int srcX, int srcY, int width, int height, int destX, int destY) {
        // clipRect only narrows the current clip, so the clip is first reset to the full 320x240
        // screen.
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.clipRect(destX, destY, width, height);
        // The image is offset so its point (srcX, srcY) falls on (destX, destY).
        screenGraphics.drawImage(backgroundImage, destX - srcX, destY - srcY, 0);
    }

    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // rng.nextInt() can be negative, so each remainder lies in -99..99. Positions
            // therefore span about -316..316 and -237..237, sizes span 1..11, and speeds span
            // -1..7.
            particleX[i] = (short) ((rng.nextInt() % 100) * 320 / 100);
            particleY[i] = (short) ((rng.nextInt() % 100) * 240 / 100);
            particleSize[i] = (byte) (6 + (rng.nextInt() % 100) * 6 / 100);
            particleSpeed[i] = (byte) (3 + (rng.nextInt() % 100) * 5 / 100);
            particleColor[i] = randomInRange(0, 0xFFFFFF);
        }
    }

    private static void renderSprites() {
        writePacketHeader();
        Entity.sortedCount = 0;
        int rx = 0, rz = 0;
        // Kind 3 entities are never projected, sorted or updated in this pass.
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity e;
            if ((e = Entity.entities[i]).kind != 3) {
                e.project(cameraX, cameraY);
                if (e.visible || e.role == 2) {
                    if (e.kind == 2) {
                        e.draw(screenGraphics, cameraX, cameraY);

                    } else {
                        // The role-2 entity is sorted at the spawn screen position, not its own.
                        // Its real position is saved in rx and rz and written to Entity.player
                        // after the loop. If no role-2 entity is visible, the player gets 0,0.
                        if (e.role == 2) {
                            rx = e.screenX;
                            rz = e.screenZ;
                            e.screenX = Entity.spawnScreenX;
                            e.screenZ = Entity.spawnScreenZ;
                            if (Match.redrawPending) {
                                e.screenZ--;
                            }
                        }

                        Match f;
                        // In modes 1 and 2 this cast requires role-0 entities to be Match
                        // instances.
                        if ((gameMode == 2 || gameMode == 1) && (e.role == 0 && (f = ((Match) e)).teamData.role == 1 && f.inPlay == 0)) {
                            // left out of the draw list
                        } else {
                            // insert into the list sorted by screen depth
                            int ix = 0;
                            // The list stays ascending by screenZ. A new entity goes before the
                            // first entry with an equal or larger screenZ. sortedEntities must
                            // hold entityCount entries.
                            for (ix = 0; ix < Entity.sortedCount; ++ix) {
                                if (Entity.sortedEntities[ix].screenZ >= e.screenZ) {
                                    break;
                                }
                            }
                            for (int iy = Entity.sortedCount; iy > ix; --iy) {
                                Entity.sortedEntities[iy] = Entity.sortedEntities[iy - 1];
                            }
                            Entity.sortedEntities[ix] = e;
                            Entity.sortedCount++;
                        }
                    }
                }
            }
        }
        Entity.player.screenX = rx;
        Entity.player.screenZ = rz;
        // Beyond ±135168 on x, Entity.player is reinserted relative to the role-3 entry. When not
        // reversed it is placed before that entry, and when reversed after it. Either way the
        // entry at gkIndex is overwritten by the shift.
        if (Entity.player.worldX > 135168 || Entity.player.worldX < -135168) {
            int heroIndex = -1;
            int gkIndex = -1;
            for (int i = 0; i < Entity.sortedCount; ++i) {
                Entity e = Entity.sortedEntities[i];
                if (e.role == 3) {
                    heroIndex = i;
                } else if (e.role == 2) {
                    gkIndex = i;
                }
            }
            if (heroIndex != -1 && gkIndex != -1) {
                if (heroIndex < gkIndex) {
                    if (!Entity.isReversed()) {
                        for (int i = gkIndex; i > heroIndex; i--) {
                            Entity.sortedEntities[i] = Entity.sortedEntities[i - 1];
                        }
                        Entity.sortedEntities[heroIndex] = Entity.player;
                    }
                } else {
                    if (Entity.isReversed()) {
                        for (int i = gkIndex; i < heroIndex; i++) {
                            Entity.sortedEntities[i] = Entity.sortedEntities[i + 1];
                        }
                        Entity.sortedEntities[heroIndex] = Entity.player;
                    }
                }
            }
        }

        if (fadingIn) {
            int sign = GameState.homeTeam.flipped ? 1 : -1;
            int ztox = 135168 * sign;
            // This interpolates from scoreHome to scoreAway over 67 steps. With 0 and 670 and 30
            // steps elapsed, the result is 300.
            int ztoy =
                    Match.scoreHome +
                            (Match.scoreAway - Match.scoreHome) *
                                    (fadeStep - fadeStart) / 67;

            Entity.playerSprite.setFrame(GameState.homeTeam.flipped ? 23 : 24, true);
            // isoToScreen leaves its result in index and value, which the next lines read.
            isoToScreen(ztox, ztoy, 0);
            Entity.playerSprite.screenX = index;
            Entity.playerSprite.screenZ = value;
            Entity.playerSprite.draw(screenGraphics, cameraX, cameraY);

        }


        for (int i = 0; i < Entity.sortedCount; i++) {
            if (Entity.sortedEntities[i].role == 2 && (Entity.pathRecorded && attackPressed && Match.owner.teamData.lockState == 0 || cutsceneActive)) {
                Entity.replaying = true;

                Entity p = Entity.sortedEntities[i];
                int wx = p.worldX, wy = p.worldY, wz = p.worldZ, a1 = p.savedA, a2 = p.savedB;
                // The trail stores trailStride ints per point, with x, y, z first. Frames count
                // down from trailLength to 1, or from trailLength + 4 to 5 during a cutscene. The
                // loop stops as soon as playerState is 7.
                for (int j = 0; j < Entity.trailLength && Entity.playerState != 7; j++) {
                    int k = j;
                    p.worldX = Entity.trail[k * Entity.trailStride];
                    p.worldY = Entity.trail[k * Entity.trailStride + 1];
                    p.worldZ = Entity.trail[k * Entity.trailStride + 2];

                    if (Entity.playerState != 9 && !cutsceneActive) {
                        p.setFrame(1 + Entity.trailLength - j - 1, true);
                    } else {
                        p.setFrame(5 + Entity.trailLength - j - 1, true);
                    }
                    p.project(cameraX, cameraY);
                    p.draw(screenGraphics, cameraX, cameraY);
                }
                // The real world position, frame and saved values are put back before the entity's
                // own draw below.
                p.worldX = wx;
                p.worldY = wy;
                p.worldZ = wz;

                p.setFrame(0, true);
                p.savedA = a1;
                p.savedB = a2;
                p.project(cameraX, cameraY);
                Entity.replaying = false;
            }
            Entity.sortedEntities[i].draw(screenGraphics, cameraX, cameraY);
        }
        // The leader is drawn after the sorted list, so it appears on top. The cutscene ends when
        // the leader reports finished.
        if (cutsceneActive) {
            Entity.leader.draw(screenGraphics, cameraX, cameraY);
            Entity.leader.update();
            if (((Entity) Entity.leader).finished) {
                cutsceneActive = false;
            }
        }

        if (drawingHud) {
            for (int i = 0; i < Entity.entityCount; i++) {
                Entity e;
                if ((e = Entity.entities[i]).role == 2) {
                    // Speed is capped at 1024, so rate runs from 10 down to -6. An update happens
                    // only when rate < 8, which means a summed speed of at least 192. At 320, rate
                    // is 5. frameTick is shared by all role-2 entities.
                    int v2 = Math.abs(e.velX) + Math.abs(e.velY) + Math.abs(e.velZ);
                    if (v2 > 1024) {
                        v2 = 1024;
                    }
                    int rate = 10 - (v2 >> 6);
                    if (frameTick++ >= rate) {
                        if (rate < 8) {
                            frameTick = 0;
                            e.update();
                        }
                    }
                } else if (e.kind != 3) {
                    e.update();
                }
            }
        }
        finishPacket();
    }


    private static boolean readFrameBlock(DataInputStream dis) {

        try {
            // A block is: an id (u8, where 0xFF ends the list), a u16 count of 4-short frame
            // records, then u8 delta lists whose running sums fill frameOffsets (times 4) and
            // frameSizes. Entry 0 of both stays 0.
            if (dis.available() > 0) {
                int headerId = readTypedNumber(dis, 3);
                if (headerId == 0xFF) {
                    // This returns true only after a whole block is read, and false on the 0xFF
                    // end marker, an empty stream or an exception.
                    return false;
                }
                int nextFrameIndex = readTypedNumber(dis, 4);

                Sprite.frameData[headerId] = readShortArray(dis, nextFrameIndex << 2);
                int offsetCount = readTypedNumber(dis, 3);
                Sprite.frameOffsets[headerId] = new short[offsetCount + 1];
                int frameRefCount = 0;
                for (int i = 1; i <= offsetCount; i++) {
                    frameRefCount += (int) readTypedNumber(dis, 3);
                    Sprite.frameOffsets[headerId][i] = (short) (frameRefCount * 4);
                }
                Sprite.frameRefs[headerId] = readShortArray(dis, frameRefCount * 4);
                System.gc();
                offsetCount = readTypedNumber(dis, 3);
                Sprite.frameSizes[headerId] = new short[offsetCount + 1];
                frameRefCount = 0;
                for (int i = 1; i <= offsetCount; i++) {
                    frameRefCount += (int) readTypedNumber(dis, 3);
                    Sprite.frameSizes[headerId][i] = (short) (frameRefCount);
                }
                Sprite.frameIndices[headerId] = readByteArray(dis, frameRefCount);
                Sprite.frameFlags[headerId] = readByteArray(dis, frameRefCount);
                Sprite.frameExtras[headerId] = readByteArray(dis, frameRefCount << 1);

                return true;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;

    }

    /**
     * If a read fails, the remaining entries stay 0.
     */
    private static short[] readShortArray(DataInputStream dis, int count) {
        short[] array = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                array[i] = dis.readShort();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return array;
    }

    private static byte[] readByteArray(DataInputStream dis, int count) {

        byte[] array = new byte[count];
        try {
            // read may fill fewer than count bytes, and any unfilled entries stay 0.
            dis.read(array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Types 0–2 are signed 1, 2 and 4 bytes, type 3 is one unsigned byte, and any other type is an
     * unsigned short. A failed read returns 0, which cannot be told apart from a stored 0.
     */
    private static int readTypedNumber(DataInputStream is, int type) {
        try {
            if (type == 0) { // 1 byte signed
                return (int) is.readByte();
            } else if (type == 1) { // 2 byte signed
                return (int) is.readShort();
            } else if (type == 2) { // 4 byte signed
                return is.readInt();
            } else if (type == 3) { // 1 byte unsigned
                return is.readUnsignedByte();
            } else { // else 2 byte unsigned
                return is.readUnsignedShort();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private static void prepareSprite(Sprite s, int z1, int z2, boolean flag) {
        s.setPosition(z1, z2);

        s.refresh();
        s.paint(screenGraphics, flag);
    }

    static void saveRecord() {
        System.out.println("存档");
        try {
            RecordStore rs = RecordStore.openRecordStore("message", true);
            // Byte 0 of record 1 holds cupStatus. The first save adds the record, and later saves
            // overwrite record 1.
            recordBuffer2[0] = cupStatus;

            if (rs.getNumRecords() == 0) {
                rs.addRecord(recordBuffer2, 0, recordBuffer2.length);
            } else {
                rs.setRecord(1, recordBuffer2, 0, recordBuffer2.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {

            System.out.println("e" + e.toString());
        }
        System.gc();
    }


    private static void loadRecord() {
        System.out.println("读档");
        try {
            RecordStore rs = RecordStore.openRecordStore("message", true);
            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, recordBuffer2, 0);
            }

            rs.closeRecordStore();
            // If no record exists yet, cupStatus takes whatever byte 0 of the buffer already
            // holds.
            cupStatus = recordBuffer2[0];

        } catch (Exception e) {

            e.printStackTrace();
        }
        System.gc();
    }

    private static final void drawScrollingText(Graphics g, String text, int c, int y0, int x0, int x1, int align) {
        // The width is measured with the font current on g before the call, since the font is
        // changed further down. x1 - x0 must be at least one glyph wide, or nLineChars is 0 and
        // the division fails.
        final short FONT_CHAR_WIDTH = (short) (g.getFont().stringWidth("琳") + 1);
        // characters per line
        short nLineChars = (short) ((x1 - x0) / (FONT_CHAR_WIDTH - 1));
        short nRow;
        byte nMod;
        int nCount;
        nCount = text.length();
        // With 20 characters per line, a 45-character text gives 2 full rows plus 1 partial row.
        nRow = (short) (nCount / nLineChars);
        nMod = (byte) (nCount % nLineChars == 0 ? 0 : 1);
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(c);
        int x = (x0 + x1) >> 1;
        // The text moves up 1 pixel per call and restarts at 280 once it passes -240.
        scrollOffset--;
        if (scrollOffset < -240)
            scrollOffset = 280;
        for (int i = 0; i < nRow; i++) {
            g.drawSubstring(text, 0 + i * nLineChars, nLineChars, x, scrollOffset + y0 + i * FONT_CHAR_WIDTH, align);
        }
        if (nMod == 1) {
            g.drawSubstring(text, nRow * nLineChars, nCount - nRow * nLineChars, x, scrollOffset + y0 + nRow * FONT_CHAR_WIDTH, align);
        }
        // The bottom 25 pixels are blanked after the text so the softkey labels sit on black. The
        // clip is left on that strip.
        g.setClip(0, 215, 320, 25);
        g.setColor(0);
        g.fillRect(0, 215, 320, 25);
        g.setColor(0xFFFFFFFF);

    }

    // Key handling for the SMS purchase screen.
    private static void updateSmsState() {
        // pauseTicks is the step of the purchase flow. Key 8192 leads to sending and key 4096
        // leads back.
        switch (pauseTicks) {
            case 0:
                if (isKeyPressed(8192)) {
                    pauseTicks = 2;
                    return;
                }
                if (isKeyPressed(4096)) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                    return;
                }
                break;
            case 2:
                // The state is set to 3 at once, so the message is sent only once.
                emptyText2 = "SMS_ORDER_CODE";
                emptyText3 = "sms://00000000";
                SmsSender.send(emptyText2, emptyText3);
                pauseTicks = 3;
                return;
            case 3:
                // No key leaves step 3 in this method.
                return;
            case 4:
                if (keyPressedMask != 0) {
                    // Once cupStatus reaches 4, the menu state taken from frameDelay is used
                    // instead of 124.
                    if (cupStatus >= 4) {
                        setGameState(2);
                        setMenuState(frameDelay);
                        return;
                    }
                    cupTrophyState = 1;
                    setGameState(2);
                    setGameState(124);
                    return;
                }
                break;
            case 5:
                if (keyPressedMask != 0) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                }
                break;
            case 6:
                emptyText2 = "SMS_ORDER_CODE";
                emptyText3 = "sms://00000000";
                if (isKeyPressed(8192)) {
                    SmsSender.send(emptyText2, emptyText3);
                    pauseTicks = 3;
                    return;
                }
                if (isKeyPressed(4096)) {
                    cupTrophyState = 1;
                    setGameState(2);
                    setMenuState(124);
                    return;
                }
                break;
            default:
                break;
        }

    }

    private static void drawSmsScreen() {
        // This is cleared on every call, so the image below is loaded again on each draw.
        menuBackground = null;
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 240);

        screenGraphics.setFont(Font.getFont(0, 0, 8));
        String text = "您将选择使用由示例公司提供的短信互动业务，共需4元，发送短信4条，信息费1元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：0000000000.";
        screenGraphics.setColor(0xFFFFFFFF);
        switch (pauseTicks) {
            case 0:
                drawScrollingText(screenGraphics, text, 0xffffff, 20, 0, 320, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("确定", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 2:
                screenGraphics.drawString("正在发送...", 160, 80, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                screenGraphics.drawString("正在发送...", 160, 80, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                screenGraphics.drawString("恭喜您，发送成功", 160, 80, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("按任意键返回", 160, 110, Graphics.HCENTER | Graphics.TOP);
                break;
            case 5:
                screenGraphics.drawString("发送失败", 160, 80, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("按任意键返回", 160, 110, Graphics.HCENTER | Graphics.TOP);
                break;
            case 6:
                // The message counts are shown only after at least one has been sent.
                if (cupStatus > 0) {
                    screenGraphics.drawString("第" + cupStatus + "条已发送成功", 160, 80, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawString("是否发送第" + (cupStatus + 1) + "条短信", 160, 110, Graphics.HCENTER | Graphics.TOP);
                }
                screenGraphics.drawString("确定", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            default:
                break;
        }
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/mainmenu_bg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
