/*
 * Starts the application once. It keeps the MIDlet, its Display and the GameState view in static
 * fields shared by the other classes, and runs the view on a thread of its own. It also holds the
 * signed-in user name, plus static helpers that read text resources through TextFile and wrap text
 * to a pixel width.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

	public static MainMIDlet instance;

	// 视图
	public static GameState gameView;
	// 主方窗显屏幕
	public static Display display;

	public static String currentUser = "";

	public final void startApp() throws MIDletStateChangeException {
		// The instance check makes a later startApp, after a pause, leave the existing view and
		// thread alone.
		if (instance == null) {
			instance = this;
			new ScriptManager();
			gameView = new GameState();
			display = Display.getDisplay(this);
			display.setCurrent(gameView);
			// GameState is passed to Thread as a Runnable, so it runs apart from the UI event
			// thread.
			new Thread(gameView).start();
		}
	}

	public final void pauseApp() {
	}

	/**
	 * Clearing the statics means a new startApp in the same VM builds everything again.
	 */
	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		gameView = null;
		instance = null;
		notifyDestroyed();
	}

	/**
	 * 文本自动换行函数
	 * 
	 * @param text
	 *            需换行的文本
	 * @param font
	 *            文本的字体
	 * @param limitWidth
	 *            行宽的限制，大于该限制换行
	 * @return 换行后的各行文本，没有文本时为null
	 */
	public static String[] wrapText(String text, Font font, int limitWidth) {
		Vector result = new Vector(10, 3);
		int j = 0;
		StringBuffer stringbuffer = new StringBuffer();
		int length = text.length();
		while (j < length) {
			char c = text.charAt(j);
			// Each newline ends a line even when the buffer is empty, so "a\n\nb" gives "a", "",
			// "b". A first character wider than the limit produces an empty line before it.
			if (c == '\n') {
				result.addElement(stringbuffer.toString());
				stringbuffer.delete(0, stringbuffer.length());

			} else {
				if (font.stringWidth(stringbuffer.toString()) + font.charWidth(c) > limitWidth) {
					result.addElement(stringbuffer.toString());
					stringbuffer.delete(0, stringbuffer.length());
				}
				stringbuffer.append(c);
			}
			j++;
		}

		// j always equals length here; only the text left after the last newline or break adds a
		// final line.
		if (j == length && stringbuffer.length() > 0) {
			result.addElement(stringbuffer.toString());
		}
		length = result.size();
		if (length > 0) {
			String lines[] = new String[length];
			for (j = 0; j < length; j++) {
				lines[j] = (String) result.elementAt(j);
			}
			return lines;
		} else {
			// Returns null, not an empty array, when there are no lines, as for empty text, so
			// callers must check.
			return null;
		}
	}

	public static String readText(String path) {
		TextFile textFile = new TextFile(path);
		StringBuffer buffer = new StringBuffer();
		String line;
		while ((line = textFile.readLine()) != null) {
			// Every line, including the last, gets a trailing newline.
			buffer.append(line);
			buffer.append("\n");
		}
		textFile.close();
		return buffer.toString();
	}

	public static Vector readLines(String path) {
		TextFile textFile = new TextFile(path);
		Vector lines = new Vector();
		String line;
		while ((line = textFile.readLine()) != null) {
			lines.addElement(line);
		}
		textFile.close();
		return lines;
	}

	// 按行读取索引文本文件。格式：width,height,\n 0,1,2,3,4,...\n 5,6,7,8,9,...\n 10,11,12,13,14,...
	public static int[][] readIntGrid(String filePath) {
		// Header example: "3,2,\n" gives width 3 and height 2. Each value must end with a comma,
		// and a first value of 0 leaves width at 0, so the next value is read as the width again.
		TextFile textFile = new TextFile(filePath);
		InputStream inputStream = textFile.stream;
		StringBuffer buffer = new StringBuffer();
		int width = 0;
		int height = 0;
		int row = 0;
		int column = 0;
		int[][] intLines = null;
		try {
			int data = inputStream.read();
			while ((data != -1) && (data != '\n')) {
				if (data != ',') {
					buffer.append((char) data);
				} else {
					if (width == 0) {
						width = Integer.parseInt(buffer.toString());
					} else {
						height = Integer.parseInt(buffer.toString());
					}
					buffer.delete(0, buffer.length());
				}
				data = inputStream.read();
			}
			// Rows are counted by newlines and columns by commas, so a row longer than width, or
			// more rows than height, throws, and the whole grid comes back as null.
			intLines = new int[height][width];
			data = inputStream.read();
			while (data != -1) {
				if (data == '\n') {
					row++;
					column = 0;
				} else if (data != ',') {
					buffer.append((char) data);
				} else {
					intLines[row][column] = Integer.parseInt(buffer.toString());
					buffer.delete(0, buffer.length());
					column++;
				}
				data = inputStream.read();
			}
		} catch (Exception e) {
			// Any failure, including a token that is not a number, gives null rather than a partly
			// filled grid.
			intLines = null;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			textFile.close();
		}
		return intLines;
	}
}
