/*
 * Runs one screen transition at a time from static state. start picks a type and direction, and
 * each render call draws black shapes for the current tick and then advances it. When the tick
 * passes the type's duration, the transition stops and the tick goes back to 0, so callers must
 * keep calling render every frame until isActive is false. A fade-in covers the 176 by 208 screen
 * over its duration, and a fade-out uncovers it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 转场动画效果
 */
public final class Transition {

	// 当前效果索引
	public static int fadeType;

	// 是否淡入
	public static boolean fadeIn;

	// 转场效果计时器
	public static int fadeTick;

	// 是否正在进行转场效果
	public static boolean active;

	/**
	 * 开始转场效果
	 * 
	 * @param fadeIn
	 *            是否淡入
	 */
	public static void start(boolean fadeIn,int fadeType) {
		// fadeTick is not reset here; it is 0 only because update clears it when the previous
		// transition ends.
		active = true;
		Transition.fadeIn = fadeIn;
		Transition.fadeType = fadeType;
	}

	public static boolean isActive() {
		return active;
	}

	/**
	 * 渲染
	 * 
	 * @param g
	 *            画布
	 */
	public static void render(Graphics g) {
		if (active) {
			drawFade(g, fadeIn, fadeType, fadeTick);
		}
		// update runs after drawing, so the first frame is drawn at tick 0.
		update();
	}

	/**
	 * 转场效果更新
	 */
	private static void update() {
		if (active) {
			fadeTick++;
			// Ticks run from 0 to the duration inclusive, so a type 0 transition draws 11 frames.
			// An unknown type has duration 0 and ends after one frame.
			if (fadeTick > getDuration(fadeType)) {
				fadeTick = 0;
				active = false;
				// On level 14 (the win dialog) in play (state 4), the end of a transition moves to
				// state 21 and starts a type-3 fade-out.
				if (GameState.levelId == 14 && GameState.gameState == 4) {
					MainMIDlet.gameView.setScreen(21);
					start(false, 3);
				}
			}
		}
	}

	/**
	 * 绘制淡入淡出效果
	 * 
	 * @param graphics
	 *            画布
	 * @param fadeType
	 *            淡入淡出的效果类型
	 */
	private static void drawFade(Graphics graphics, boolean fadeIn, int fadeType, int tick) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		if (fadeIn) { // 效果淡入
			if (fadeType == 0) { // 竖向条状
				// 22 columns, 8 pixels apart, each widen by one pixel per tick, covering the
				// screen from tick 8.
				for (int x = 0; x < 22; x++) {
					graphics.fillRect(x * 8, 0, tick, 208);
				}
			} else if (fadeType == 1) { // 方块从左往右
				// Each 32-pixel square in column x starts growing x ticks late and reaches full
				// size 3 ticks later, so the last column is full at tick 9.
				for (int x = 0; x < 7; x++) {
					for (int y = 0; y < 7; y++) {
						drawSquare(graphics, 16 + x * 32, 16 + y * 32, tick - x);
					}
				}
			} else if (fadeType == 2) {// 圆角块从左上角展开
				int size = tick;
				int x, y;
				for (x = 0; x < size; x++) {
					for (y = 0; y < size; y++) {
						// Rounded squares on a 16-pixel grid have side size - x - y, so only cells
						// with x + y below tick are drawn, and the front moves diagonally from the
						// top-left.
						graphics.fillRoundRect((x << 4) - ((size - x - y) >> 1),
								(y << 4) - ((size - x - y) >> 1),
								size - x - y, size - x - y, 8, 8);
					}
				}
			} else if (fadeType == 3) { // 横向条状
				for (int y = 0; y < 26; y++) {
					// Row y of 26 starts y ticks late. setClip here also changes the clip for the
					// caller, since drawFade does not restore it.
					graphics.setClip(0, y * 8, 176, tick - y);
					graphics.fillRect(0, y * 8, 176, tick - y);
				}
			}
		} else {
			if (fadeType == 0) { // 竖向条状
				for (int x = 0; x < 22; x++) {
					graphics.fillRect(x * 8, 0, 8 - tick, 208);
				}
			} else if (fadeType == 1) { // 方块从左往右
				for (int x = 0; x < 7; x++) {
					for (int y = 0; y < 7; y++) {
						// Column 0 starts shrinking at once, and column x keeps its full size for
						// x more ticks.
						drawSquare(graphics, 16 + x * 32, 16 + y * 32, 3 + x - tick);
					}
				}
			} else if (fadeType == 2) { // 圆角块向右下角收缩
				int size = 33 - tick;
				int x, y;
				for (x = 0; x < size; x++) {
					for (y = 0; y < size; y++) {
						graphics.fillRoundRect(176 - (x << 4) - ((size - x - y) >> 1),
								208 - (y << 4) - ((size - x - y) >> 1), size - x
										- y, size - x - y, 8, 8);
					}
				}
			} else if (fadeType == 3) { // 横向条状
				for (int y = 0; y < 26; y++) {
					// Rows are walked from the bottom, row 25 first, and they shrink as tick nears
					// the type 3 duration of 35.
					graphics.setClip(0, (25 - y) * 8, 176, getDuration(3) - tick - y);
					graphics.fillRect(0, (25 - y) * 8, 176, getDuration(3) - tick - y);
				}
			}
		}
	}

	/*
	 * 用黑色填充正方形
	 */
	private static void drawSquare(Graphics graphics, int centerX, int centerY, int tick) {
		// A negative tick draws nothing, and from tick 3 on the square is capped at 32 by 32
		// around its centre.
		if (tick >= 0) {
			if (tick > 3) {
				tick = 3;
			}
			int halfSize = (tick + 1) * 4;
			graphics.fillRect(centerX - halfSize, centerY - halfSize, halfSize * 2, halfSize * 2);
		}
	}

	/*
	 * 根据效果类型获取转场持续的帧数
	 */
	private static int getDuration(int type) {
		int duration = 0;
		switch (type) {
		case 0:
			duration = 10;
			break;
		case 1:
			duration = 10;
			break;
		case 2:
			duration = 30;
			break;
		case 3:
			duration = 35;
			break;
		}
		return duration;
	}
}
