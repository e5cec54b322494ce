/*
 * Holds one sprite image plus binary layout data, and draws animation frames from it. load parses
 * a little-endian stream into cells, which are rectangles of the image, groups of placed cells,
 * and frame lists per animation, and records each group's width and height. paint looks up a
 * frame's group, and paintFrame draws each cell of that group as a clipped region of the whole
 * image, using the Nokia DirectGraphics API for flips and quarter turns. The 176 by 208 screen
 * size is built into the clipping.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * load fills cellData with 6 bytes per cell: x low, x high, y low, y high, width, height.
 * partData holds 7 bytes per entry in each group, pointData 4 bytes per entry in each frame, and
 * bounds holds {width, height} per group.
 */
public final class Sprite {
    // 精灵图路径
    public String path;

    //图片
    public Image image;

    /**
     * Cell width and height are signed bytes, so a size above 127 reads as negative and paintFrame
     * skips that cell.
     */
    public byte[] cellData;

    public byte[][] pointData;

    /**
     * In each 7-byte part, bytes 0 and 1 hold the cell index, byte 2 the x offset, byte 4 the y
     * offset and byte 6 the transform bits; this class does not read bytes 3 and 5.
     */
    public byte[][] partData;

    /**
     * cellOffset, cellWidth and the extent fields are scratch values for load, and the extent
     * fields go back to zero after every group.
     */
    public int cellOffset;

    public int cellWidth;

    public int maxLeft;

    public int maxRight;

    public int leftExtent;

    public int rightExtent;

    public int maxHeight;

    public int topExtent;

    public int[][] bounds;

    public Sprite(String file) {
        this.path = file;
        // A failed load is only printed, which leaves image null.
        try {
            this.image = Image.createImage(file);
        } catch (Exception e) {
            System.out.println("error in MySprite");
        }
    }

    /**
     * A failed load here is retried in paintFrame with createImage(path), which ignores palettePath.
     */
    public Sprite(String file, String palettePath) {
        this.path = file;
        try {
            this.image = MainMIDlet.gameView.loadWithPalette(file, palettePath);
        } catch (Exception e) {
            System.out.println("error in MySprite11");
        }
    }

    /**
     * 加载对象数据
     * inputstream数据流
     */
    public final void load(InputStream stream) {
        // 读取硬件块数量
        int cellCount = readUnsigned(stream, 2);
        // All counts in the stream are little-endian.
        cellData = new byte[cellCount * 6];
        // 读取硬件块
        readBytes(stream, cellData, 0, cellCount * 6);
        // 读取动画组数量
        int groupNum = readUnsigned(stream, 2);
        partData = new byte[groupNum][];
        bounds = new int[groupNum][2];
        // 循环逐个读取动画组数据
        for (int groupIndex = 0; groupIndex < partData.length; groupIndex++) {
            // 每组中硬件块数量
            int partCount = readUnsigned(stream, 1);
            partData[groupIndex] = new byte[partCount * 7];
            // 读取动画组
            readBytes(stream, partData[groupIndex], 0, partCount * 7);
            // Example: a cell 10 wide at x offset -4 adds 4 on the left and 6 on the right, and a
            // cell 6 wide at offset 8 reaches 14 on the right. With y offsets -12 and -5 the group
            // bounds are {18, 12}.
            for (int partOffset = 0; partOffset < partData[groupIndex].length; partOffset += 7) {
                // 每一块索引所处的位置
                cellOffset = ((partData[groupIndex][partOffset + 0] & 255) + ((partData[groupIndex][partOffset + 1] & 255) << 8));
                cellOffset *= 6;
                // 硬件块宽度
                cellWidth = cellData[cellOffset + 4];
                if (partData[groupIndex][partOffset + 2] < 0) {
                    // A negative offset larger than the cell width leaves the right extent
                    // unchanged.
                    if (cellData[cellOffset + 4] >= -partData[groupIndex][partOffset + 2]) {
                        rightExtent = cellData[cellOffset + 4]
                                + partData[groupIndex][partOffset + 2];
                        if (rightExtent > maxRight) {
                            maxRight = rightExtent;
                        }
                    }
                    leftExtent = -partData[groupIndex][partOffset + 2];
                    if (leftExtent > maxLeft) {
                        maxLeft = leftExtent;
                    }
                } else if (partData[groupIndex][partOffset + 2] >= 0) {
                    rightExtent = partData[groupIndex][partOffset + 2] + cellWidth;
                    if (rightExtent > maxRight) {
                        maxRight = rightExtent;
                    }
                }
                // Only negative y offsets count, as height above the anchor; parts below it never
                // raise maxHeight.
                topExtent = -partData[groupIndex][partOffset + 4];
                if (topExtent > maxHeight) {
                    maxHeight = topExtent;
                }
            }
            bounds[groupIndex][0] = maxRight + maxLeft;
            bounds[groupIndex][1] = maxHeight;
            maxHeight = 0;
            maxRight = 0;
            maxLeft = 0;
            topExtent = 0;
            rightExtent = 0;
            leftExtent = 0;
        }
        // 读取动画帧数量
        pointData = new byte[readUnsigned(stream, 1)][];
        // 读取动画帧数据
        for (int animIndex = 0; animIndex < pointData.length; animIndex++) {
            // 偏移X,Y
            readUnsigned(stream, 2); // x
            // Each animation's two 2-byte x and y values are read and discarded.
            readUnsigned(stream, 2); // y
            // 当前动画帧的硬件块
            int frameCount = readUnsigned(stream, 1);
            // paint reads bytes 0 and 1 of each 4-byte frame entry as the group index; bytes 2 and
            // 3 are not used here.
            pointData[animIndex] = new byte[frameCount * 4];
            readBytes(stream, pointData[animIndex], 0, frameCount * 4);
        }
    }

    /**
     * 绘制一组硬件块
     * x,y坐标 flip X,Y反转 组序号 画布
     */
    private void paintFrame(int x, int y, boolean flipX, boolean flipY,
                            int groupIndex, Graphics g) {
        // 图片为空则重新创建图片
        if (this.image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                System.out.println("null");
            }
        }
        // 读取动画组数据
        byte[] group = new byte[partData[groupIndex].length];
        // The group is copied because the flip steps below add the cell size to its offset bytes,
        // and partData must not change.
        System.arraycopy(partData[groupIndex], 0, group, 0,partData[groupIndex].length);
        // 图片的宽高
        int iw = image.getWidth();
        int ih = image.getHeight();
        // 挨个绘制每个硬件块
        for (int i = 0; i < group.length; i += 7) {
            // 索引，序号计算
            int index = ((group[i] & 255) + ((group[i + 1] & 255) << 8)) * 6;
            // 翻转/旋转标志
            int transform = group[i + 6];
            // X,Y坐标
            int sx = toShort(cellData[index], cellData[index + 1]);
            int sy = toShort(cellData[index + 2], cellData[index + 3]);
            // 宽度、高度计算
            int w = cellData[index + 4];
            int h = cellData[index + 5];
            // Cells that run past the image edge are cut to fit, and nothing is drawn when width
            // or height ends up zero or less.
            if (sx + w > iw) w = iw - sx;
            if (sy + h > ih) h = ih - sy;
            // Transform bit 1 mirrors horizontally, bit 2 mirrors vertically, and bit 4 swaps
            // width and height for a quarter turn.
            if (w > 0 && h > 0) {
                // 翻转时修正偏移
                if ((transform & 1) != 0) group[i + 2] += w;
                if ((transform & 2) != 0) group[i + 4] += h;
                // 加上相对位移
                int dx = flipX ? x + group[i + 2] : x - group[i + 2];
                if (!flipX) {
                    transform ^= 1;
                }
                int dy = flipY ? y - group[i + 4] : y + group[i + 4];
                if (flipY) {
                    transform ^= 2;
                }
                int clipWidth = 0;
                int clipHeight = 0;
                // Mirrored cells shift back by their size so they stay in the same box, and a
                // turned cell's clip box is h wide and w high.
                if ((transform & 4) != 0) {
                    if ((transform & 1) == 0) {
                        dx -= h;
                    }
                    if ((transform & 2) != 0) {
                        dy -= w;
                    }
                    clipWidth = h;
                    clipHeight = w;
                } else {
                    if ((transform & 1) != 0) {
                        dx -= w;
                    }
                    if ((transform & 2) != 0) {
                        dy -= h;
                    }
                    clipWidth = w;
                    clipHeight = h;
                }
                int rotate = 0;
                // The whole image is drawn transformed, so source coordinates are mirrored to
                // match. With iw 64, a cell at sx 10 and w 8 lies at sx 46 after a horizontal
                // flip. Only values 1 to 4 are mapped; 0, 5, 6 and 7 draw untransformed after the
                // offsets above.
                switch (transform) {
                    case 1:
                        rotate = DirectGraphics.FLIP_HORIZONTAL;
                        sx = iw - sx - w;
                        break;

                    case 2:
                        rotate = DirectGraphics.FLIP_VERTICAL;
                        sy = ih - sy - h;
                        break;

                    case 3:
                        rotate = 180;
                        sx = iw - sx - w;
                        sy = ih - sy - h;
                        break;

                    case 4:
                        rotate = 90;
                        int temp = sx;
                        // For the quarter turn, the cell's corner is remapped into the turned
                        // image's coordinates, with x taken from the cell's distance to the
                        // image's bottom edge.
                        sx = ih - sy - h;
                        sy = temp;
                        break;
                    default:
                        rotate = 0;
                        break;
                }
                // Cells whose bottom edge is at or above 0, or at or below 230, are skipped. A
                // cell crossing the top is clipped from row 0, so dy -5 with height 20 shows rows
                // 0 to 14.
                if (!((dy + clipHeight <= 0) || (dy + clipHeight >= 230))) {
                    if (dy < 0) {
                        g.setClip(dx, 0, clipWidth, clipHeight + dy);
                        g.clipRect(dx, 0, clipWidth, clipHeight + dy);
                    } else if (dy > 208) {
                        g.setClip(dx, dy, clipWidth, 208 - clipHeight);
                        g.clipRect(dx, dy, clipWidth, 208 - clipHeight);
                    } else {
                        g.setClip(dx, dy, clipWidth, clipHeight);
                        g.clipRect(dx, dy, clipWidth, clipHeight);
                    }
                    if (rotate == 0) {
                        // Drawing the whole image at dx - sx, dy - sy puts the cell's source
                        // corner at dx, dy, and the clip hides the rest of the image.
                        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
                    } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT, rotate);
                    }
                }
            }
        }
    }

    /**
     * 流读取byte[]
     * inputstream读取流 byte[]数组 offset偏移量 需读取长度
     */
    private static int readBytes(InputStream inputStream, byte[] b, int off, int len) {
        // Returns len, or -1 if a read throws. End of stream is not checked, so a -1 from read is
        // stored as the byte -1.
        int i;
        try {
            for (i = 0; i < len; i++) {
                b[off + i] = (byte) inputStream.read();
            }
        } catch (Exception e) {
            i = -1;
        }
        return i;
    }

    /**
     * 流读取int数值 inputstream输入流 byteCount字节数
     */
    private static int readUnsigned(InputStream inputStream, int byteCount) {
        // Little-endian: 0x34 followed by 0x12, with byteCount 2, gives 0x1234. A -1 from read at
        // end of stream is added as it is.
        int value;
        try {
            value = inputStream.read();
            if (byteCount > 1)
                value += (inputStream.read() << 8);
            if (byteCount > 2)
                value += (inputStream.read() << 16);
            if (byteCount > 3)
                value += (inputStream.read() << 24);
        } catch (Exception e) {
            value = -1;
        }
        return value;
    }

    /**
     * 绘制
     * 
     * @param x
     *          逻辑x坐标
     * @param y
     *          逻辑y坐标
     * @param flipX
     *          x反转
     * @param flipY
     *          y反转
     * @param animIndex
     *          组的序号
     * @param frameIndex
     *          帧序号
	 * @param g
     *          画布
     */
    public final void paint(int x, int y, boolean flipX, boolean flipY, int animIndex, int frameIndex, Graphics g) {
        // The clip is reset to the full 176 by 208 screen after each frame, because paintFrame
        // leaves it set to the last cell.
        paintFrame(x, y, flipX, flipY, toShort(pointData[animIndex][frameIndex * 4], pointData[animIndex][frameIndex * 4 + 1]), g);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * 将byte转换为short
     * 
     * @param lowByte
     *          低字节
     * @param highByte
     *          高字节
     * @return short
     */
    public static int toShort(byte lowByte, byte highByte) {
        // Example: low -1 with high 0 gives 255, while low 0 with high -1 gives 65280, which is
        // above 32767 and becomes -256.
        int high = highByte;
        if (high < 0)
            high = highByte + 256;
        int value = high << 8;
        value += lowByte;
        if (lowByte < 0)
            value += 256;
        if (value > 32767)
            value -= 65536;
        return value;
    }
}
