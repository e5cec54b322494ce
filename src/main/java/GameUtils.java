/*
 * Holds game-wide static state (score, pause and sound flags) and story prompt texts, along with
 * helpers for sending an SMS, persisting the score and wrapping text. The score is stored as
 * decimal text in record 1 of a record store. loadScore must run before saveScore so that record 1
 * exists. setScore only changes the value in memory, and saveScore writes it out. wrapText splits
 * text into lines that fit a pixel width for a given font.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameUtils {
    /**
     * Story prompt texts, indexed 0 to 3.
     */
    public static final String[] storyTexts = new String[]{
            "娃娃会担当起拯救这个美丽繁华却危机四伏的都市的任务吗？点击确定1.5元游戏继续游戏",
            "娃娃能否完风语奶奶的意愿吗？神秘的3块碎片的藏身何处呢？谁也不知道......娃娃的崎岖之路刚刚开始......点击确定1.5元游戏继续游戏",
            "第二、第三个碎片在哪呢？娃娃疲惫了吗？第二个主角“神羽”呢......点击确定1.5元游戏继续精彩的故事情节",
            "复杂趣味的故事情节刚告一段落，点击确定1.5元即可玩至通关，超值......",
    };
    public static boolean scoreChanged = false;
    public static boolean paused = false;
    public static boolean soundEnabled = false;
    public static int score = 0;
    public static int scoreTicks = 0;

    public static boolean sendSms(String text, String number) {
        boolean flag = true;

        try {
            MessageConnection msgConnection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
            TextMessage sms = (TextMessage) msgConnection.newMessage("text");
            sms.setPayloadText(text);
            msgConnection.send(sms);
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Updates only the in-memory score, raising scoreChanged and restarting scoreTicks at 0;
     * saveScore must be called to persist it.
     */
    public static void setScore(int newScore) {
        score = newScore;
        scoreChanged = true;
        scoreTicks = 0;
    }

    public static void loadScore() {
        RecordStore rs = null;

        try {
            // Opening with create set to true makes the store on first run, so the empty branch
            // below seeds it.
            rs = RecordStore.openRecordStore("1025", true);
            // On an empty store the current in-memory score is written as the first record, which
            // gets id 1 and is the record read and overwritten later.
            if (rs.getNumRecords() == 0) {
                try {
                    byte[] scoreBytes = String.valueOf(score).getBytes();
                    rs.addRecord(scoreBytes, 0, scoreBytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                byte[] bytes = rs.getRecord(1);
                // The record holds the score as decimal text, e.g. the bytes of "120" give 120; a
                // parse failure is caught below and leaves score unchanged.
                score = Integer.parseInt(new String(bytes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }

        }

    }

    public static void saveScore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("1025", true);
            byte[] bytes = String.valueOf(score).getBytes();
            // Overwrites record 1, so loadScore must have created it first; otherwise setRecord
            // throws and the error is only printed.
            rs.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }

        }

    }

    /**
     * Splits src greedily, one character at a time: a character starts a new line when its width
     * added to the current line's width would exceed width, and '\n' always ends a line. For
     * example, with 10-pixel characters and width 30, "abcd" gives "abc" and "d". Returns null
     * when no line is produced, as for an empty string.
     */
    public static String[] wrapText(String src, Font font, int width) {
        Vector v = new Vector(10,3);
        int last = 0;
        StringBuffer buffer = new StringBuffer();
        int length = src.length();
        int i;
        for (i = 0; i < length; ++i) {
            char c = src.charAt(i);
            // Consecutive newlines yield empty lines; the newline itself is not kept.
            if (c == '\n') {
                v.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                // The whole buffer is measured again for each character, so the cost grows with
                // line length.
                int bufferWidth = font.stringWidth(buffer.toString());
                int charWidth = font.charWidth(c);
                if (bufferWidth + charWidth > width) {
                    v.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }

                buffer.append(c);
            }
        }

        // Flushes the last partial line; a trailing newline leaves the buffer empty, so no extra
        // empty line is added.
        if (i == length && buffer.length() > 0) {
            v.addElement(buffer.toString());
        }

        length = v.size();
        String[] lines = null;
        if (length > 0) {
            lines = new String[length];
            for (int i2 = 0; i2 < length; ++i2) {
                lines[i2] = (String) v.elementAt(i2);
            }
        }

        return lines;
    }
}
