/*
 * Makes HTTP GET requests to a game server whose base URL comes from server(), sends hex-encoded
 * UTF-8 query values and reads a short response. sendUserRequest serves an account form and hands
 * its result to AccountForm.handleResult. submitScore and loadStringList act on the current user
 * and move the game view to a result or list screen. All three share the static fields connection,
 * is, result and requestDone, so only one request should be in flight at a time. A failure reports
 * result -1 instead of throwing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient {
    /**
     * Shared by every request; each method reassigns it and sets it back to null in its finally
     * block.
     */
    public static HttpConnection connection = null;
    public static InputStream is;
    private String userName;
    private String password;
    private String lastUserName;
    /**
     * Signed 16-bit value read from the response body, or -1 when the request fails or the body
     * length is not positive.
     */
    public static int result;
    /**
     * False while a request runs and set true when it finishes; loadStringList leaves it false if
     * an exception interrupts it.
     */
    public static boolean requestDone;
    public AccountForm accountForm = null;

    /**
     * Stores the credentials used by sendUserRequest; form receives the outcome.
     */
    public NetworkClient(AccountForm form, String userName, String password, String lastUserName) {
        this.accountForm = form;
        this.userName = userName;
        this.password = password;
        this.lastUserName = lastUserName;
    }

    // The JAD attribute Game-Server names the server; without it the gateway address stands.
    private static String server() {
        String url = MainMIDlet.instance.getAppProperty("Game-Server");
        return url != null ? url : "http://10.0.0.172:80/gameserver/";
    }

    /**
     * Encodes the UTF-8 bytes of s as two uppercase hex digits per byte, e.g. "Ab" becomes "4162";
     * null or an encoding failure yields an empty string.
     */
    private static String toHex(String s) {
        StringBuffer sb = new StringBuffer();
        if (s != null) {
            byte[] data = null;

            try {
                data = s.getBytes("UTF-8");
            } catch (Exception e) {
                ;
            }

            for(int i = 0; data != null && i < data.length; ++i) {
                // Masking with 255 turns a negative byte into 0..255, so multi-byte UTF-8 values
                // encode correctly; a single digit gets a leading zero below.
                String hex = Integer.toHexString(data[i] & 255).toUpperCase();
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                sb.append(hex.trim());
            }
        }

        return sb.toString().trim();
    }

    /**
     * Builds one of two query layouts, each starting with server() plus url: one carries userName,
     * password and lastUserName, the other username, password and type. Whatever happens, the
     * finally block closes the stream and connection, sets requestDone and calls
     * accountForm.handleResult with result.
     */
    public final void sendUserRequest(String url, String type) {
        requestDone = false;
        DataInputStream dis = null;

        try {
            System.gc();
            Thread.yield();
            if (type == "修改") {
                connection = (HttpConnection) Connector.open(new StringBuffer().append(server()).append(url).append("?userName=").append(toHex(this.userName)).append("&password=").append(toHex(this.password)).append("&lastUserName=").append(toHex(this.lastUserName)).toString());
            } else {
                connection = (HttpConnection) Connector.open(new StringBuffer().append(server()).append(url).append("?username=").append(toHex(this.userName)).append("&password=").append(toHex(this.password)).append("&type=").append(toHex(type)).toString());
            }
            connection.setRequestMethod("GET");
            // Adds the X-Online-Host header naming a target host and port alongside the URL.
            connection.setRequestProperty("X-Online-Host", "203.0.113.50:7080");
            connection.setRequestProperty("Accept", "*/*");
            // Any status other than 200 becomes an exception, so the catch sets result to -1.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP response code: ").append(connection.getResponseCode()).toString());
            }


            is = connection.openDataInputStream();
            dis = new DataInputStream(is);

            // getLength returns -1 when the server sends no Content-Length, which also leads to
            // result -1 here.
            int iLen = (int) connection.getLength();
            if (iLen > 0) {
                // readShort reads two big-endian bytes, e.g. 0x00 0x01 gives 1.
                result = dis.readShort();
            } else {
                result = -1;
            }

        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
                ;
            }
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                ;
            }
            is = null;
            System.gc();
            Thread.yield();
            requestDone = true;
            // Called from finally, so the form is notified on success and failure alike.
            accountForm.handleResult(result);
        }

    }

    /**
     * Sends the current user's hex-encoded name and the score in decimal. It then sets status 30
     * with -6 if the server answered 1, or -7 for any other result, and switches to screen 3.
     */
    public static void submitScore(String url, int score) {
        requestDone = false;
        // Preset to -1, so a failure before the body is read counts as not accepted.
        result = -1;
        DataInputStream dis = null;

        try {
            System.gc();
            Thread.yield();
            connection = (HttpConnection) Connector.open(new StringBuffer().append(server()).append(url).append("?username=").append(toHex(MainMIDlet.currentUser)).append("&score=").append(score).toString());
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Online-Host", "203.0.113.50:7080");
            connection.setRequestProperty("Accept", "*/*");
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP response code: ").append(connection.getResponseCode()).toString());
            }

            is = connection.openDataInputStream();
            dis = new DataInputStream(is);
            int iLen = (int) connection.getLength();
            if (iLen > 0) {
                result = dis.readShort();
            } else {
                result = -1;
            }
            requestDone = true;
        } catch (Exception e) {
            result = -1;
            requestDone = true;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                is = null;

            } catch (IOException e) {
                ;
            }

        }

        System.gc();
        Thread.yield();
        // Reached on every path, since the catch block does not return.
        if (result == 1) {
            GameState.setStatus(30, -6);
        } else {
            GameState.setStatus(30, -7);
        }

        MainMIDlet.gameView.setScreen(3);
    }

    /**
     * Downloads a list of strings for the current user: a 16-bit count followed by that many
     * readUTF strings. They are stored in GameState.helpLines, and the view then switches to
     * screen 14.
     */
    public static void loadStringList(String url) {
        requestDone = false;
        DataInputStream dis = null;

        try {
            System.gc();
            Thread.yield();
            connection = (HttpConnection) Connector.open(new StringBuffer().append(server()).append(url).append("?username=").append(toHex(MainMIDlet.currentUser)).toString());
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Online-Host", "203.0.113.50:7080");
            connection.setRequestProperty("Accept", "*/*");
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP response code: ").append(connection.getResponseCode()).toString());
            }

            is = connection.openDataInputStream();
            dis = new DataInputStream(is);
            int iLen = (int) connection.getLength();
            if (iLen > 0) {
                short count = dis.readShort();
                // The array is replaced before the strings are read; slots not reached stay null.
                GameState.helpLines = null;
                GameState.helpLines = new String[count];

                for(int i = 0; i < count; ++i) {
                    GameState.helpLines[i] = dis.readUTF();
                }
            } else {
                // With no body, helpLines keeps its previous contents.
                result = -1;
            }

            requestDone = true;
        } catch (Exception e) {
            // The return still runs the finally block, so screen 14 is shown even after a failure.
            return;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (IOException e) {
                ;
            }

            System.gc();
            Thread.yield();
            MainMIDlet.gameView.setScreen(14);
        }
    }

}
