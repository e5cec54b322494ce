import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * load fills frameData with 6 bytes per cell: x low, x high, y low, y high, width, height.
 * partData holds 7 bytes per entry in each group, pointData 4 bytes per entry in each frame, and
 * bounds holds {width, height} per group.
 */
public final class Sprite {
    // 精灵图路径
    public String path;

    //图片
    public Image image;

    public byte[] frameData;

    public byte[][] pointData;

    public byte[][] partData;

    public int frameOffset;

    public int cellWidth;

    public int maxLeft;

    public int maxRight;

    public int negExtent;

    public int tmpExtent;

    public int maxHeight;

    public int tmpHeight;

    public int[][] bounds;

    /**
     * If loading fails, image stays null and paintFrame retries with Image.createImage(path).
     */
    public Sprite(String file) {
        this.path = file;
        try {
            this.image = Image.createImage(file);
        } catch (Exception e) {
            System.out.println("error in MySprite");
        }
    }

    /**
     * A failed load here is retried in paintFrame with createImage(path), which ignores type.
     */
    public Sprite(String file, String type) {
        this.path = file;
        try {
            this.image = MainMIDlet.gameView.loadSplitImage(file, type);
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
        int partNum = readUnsigned(stream, 2);
        frameData = new byte[partNum * 6];
        // 读取硬件块
        readBytes(stream, frameData, 0, partNum * 6);
        // 读取动画组数量
        int groupNum = readUnsigned(stream, 2);
        partData = new byte[groupNum][];
        bounds = new int[groupNum][2];
        // 循环逐个读取动画组数据
        for (int aa = 0; aa < partData.length; aa++) {
            // 每组中硬件块数量
            int iCount = readUnsigned(stream, 1);
            partData[aa] = new byte[iCount * 7];
            // 读取动画组
            readBytes(stream, partData[aa], 0, iCount * 7);
            for (int bb = 0; bb < partData[aa].length; bb += 7) {
                // 每一块索引所处的位置
                frameOffset = ((partData[aa][bb + 0] & 255) + ((partData[aa][bb + 1] & 255) << 8));
                frameOffset *= 6;
                // 硬件块宽度
                cellWidth = frameData[frameOffset + 4];
                // Byte 2 is the signed x offset. A negative offset extends left by -offset, and
                // the rest of the cell extends right. Offset -5 with width 12 gives left 5 and
                // right 7, so the bound is 12.
                if (partData[aa][bb + 2] < 0) {
                    if (frameData[frameOffset + 4] >= -partData[aa][bb + 2]) {
                        tmpExtent = frameData[frameOffset + 4]
                                + partData[aa][bb + 2];
                        if (tmpExtent > maxRight) {
                            maxRight = tmpExtent;
                        }
                    }
                    negExtent = -partData[aa][bb + 2];
                    if (negExtent > maxLeft) {
                        maxLeft = negExtent;
                    }
                } else if (partData[aa][bb + 2] >= 0) {
                    tmpExtent = partData[aa][bb + 2] + cellWidth;
                    if (tmpExtent > maxRight) {
                        maxRight = tmpExtent;
                    }
                }
                // Byte 4 is the y offset. Only cells placed above the origin (negative offsets)
                // raise maxHeight.
                tmpHeight = -partData[aa][bb + 4];
                if (tmpHeight > maxHeight) {
                    maxHeight = tmpHeight;
                }
            }
            bounds[aa][0] = maxRight + maxLeft;
            bounds[aa][1] = maxHeight;
            // These fields are shared across groups, so they are zeroed to make each group's
            // bounds start fresh.
            maxHeight = 0;
            maxRight = 0;
            maxLeft = 0;
            tmpHeight = 0;
            tmpExtent = 0;
            negExtent = 0;
        }
        // 读取动画帧数量
        int frameNum = readUnsigned(stream, 1);
        pointData = new byte[frameNum][];
        // 读取动画帧数据
        for (int aa = 0; aa < pointData.length; aa++) {
            // 偏移X,Y
            readUnsigned(stream, 2); // x
            readUnsigned(stream, 2); // y
            // 当前动画帧的硬件块
            int iCount = readUnsigned(stream, 1);
            pointData[aa] = new byte[iCount * 4];
            readBytes(stream, pointData[aa], 0, iCount * 4);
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
            int sx = toShort(frameData[index], frameData[index + 1]);
            int sy = toShort(frameData[index + 2], frameData[index + 3]);
            // 宽度、高度计算
            int w = frameData[index + 4];
            int h = frameData[index + 5];
            // Clamp the cell to the image edge. A cell wholly outside the image gets w or h <= 0
            // and is skipped.
            if (sx + w > iw) w = iw - sx;
            if (sy + h > ih) h = ih - sy;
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
                // These rotate values are the DirectGraphics FLIP_HORIZONTAL, FLIP_VERTICAL,
                // ROTATE_180 and ROTATE_90 values. The whole image is transformed, so the source
                // x/y is mirrored; iw 64, sx 10, w 16 gives sx 38. Transform values 5 to 7 draw
                // untransformed.
                switch (transform) {
                    case 1:
                        rotate = 8192;
                        sx = iw - sx - w;
                        break;

                    case 2:
                        rotate = 16384;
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
                        sx = ih - sy - h;
                        sy = temp;
                        break;
                    default:
                        rotate = 0;
                        break;
                }
                // Cells ending at or above the top, or reaching y 230, are not drawn.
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
                        // The whole image is drawn shifted so that cell (sx, sy) lands at (dx,
                        // dy). The clip shows only that cell.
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
     * 流读取int数值 inputstream输入流 myLen字节数
     */
    private static int readUnsigned(InputStream inputStream, int myLen) {
        int tmp;
        try {
            tmp = inputStream.read();
            if (myLen > 1)
                tmp += (inputStream.read() << 8);
            if (myLen > 2)
                tmp += (inputStream.read() << 16);
            if (myLen > 3)
                tmp += (inputStream.read() << 24);
        } catch (Exception e) {
            tmp = -1;
        }
        return tmp;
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
     * @param groupIndex
     *          组的序号
     * @param frameIndex
     *          帧序号
	 * @param g
     *          画布
     */
    public final void paint(int x, int y, boolean flipX, boolean flipY, int groupIndex, int frameIndex, Graphics g) {
        // The first two bytes of each 4-byte frame entry hold the group index.
        int i = toShort(pointData[groupIndex][frameIndex * 4], pointData[groupIndex][frameIndex * 4 + 1]);
        paintFrame(x, y, flipX, flipY, i, g);
        // paintFrame leaves the clip narrowed to the last cell, so it is reset to the full 176x208
        // screen.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * 将byte转换为short
     * 
     * @param lowByte
     *          低字节
     * @param hightByte
     *          高字节
     * @return short
     */
    public static int toShort(byte lowByte, byte hightByte) {
        int i2 = hightByte;
        if (i2 < 0)
            i2 = hightByte + 256;
        int i3 = i2 << 8;
        i3 += lowByte;
        if (lowByte < 0)
            i3 += 256;
        if (i3 > 32767)
            i3 -= 65536;
        return i3;
    }
}
