/*
 * Shows a two-field form for a user name and password and drives one account request, in one of
 * three modes given by the mode string, which is also the form's title. OK checks the trimmed
 * fields, builds a NetworkClient and sends the request on a new thread while the shared game view
 * shows screen -2. handleResult later turns a result code into an alert and the next screen. The
 * form works through MainMIDlet statics: the display, the game view and currentUser, which a
 * successful result overwrites.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Class for creating and managing a form to create a new user, sign in with
 * an existing user account or change the account.
 */
public final class AccountForm extends Form implements CommandListener {

	// Variable declarations
	private String requestPath;
	private String userName;
	private String password;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private TextField passwordField;
	private Alert alert;
	public NetworkClient request;
	private String mode;

	/**
	 * Every mode test in this class compares references against string literals, so callers must
	 * pass the same literal constant; a built string with equal text falls to the else branches.
	 * Both fields start as "user"; the name holds at most 4 characters and the masked password at
	 * most 8.
	 */
	public AccountForm(String requestPath, String mode) {
		super(mode);
		this.requestPath = requestPath;
		this.mode = mode;
		userName = "user";
		password = "user";
		if (mode == "\u4fee\u6539") {
			nameField = new TextField("\u8bf7\u8f93\u5165\u65b0\u7528\u6237\u540d\uff1a",
					userName, 4, TextField.ANY);
			passwordField = new TextField("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801\uff1a",
					password, 8, TextField.PASSWORD);
		} else {
			nameField = new TextField("\u8bf7\u8f93\u5165\u7528\u6237\u540d\uff1a", userName, 4, TextField.ANY);
			passwordField = new TextField("\u8bf7\u8f93\u5165\u5bc6\u7801\uff1a", password, 8, TextField.PASSWORD);
		}
		if (okCommand == null)
			okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		if (backCommand == null)
			backCommand = new Command("\u8fd4\u56de", Command.EXIT, 1);

		append(nameField);
		append(passwordField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Labels are matched against the literals given to okCommand and backCommand in the
	 * constructor, so renaming a command means changing both places.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		String currentUser = MainMIDlet.currentUser;
		String label = command.getLabel();
		if (label.equals("\u786e\u5b9a")) {
			userName = nameField.getString().trim();
			password = passwordField.getString().trim();
			// Fields that are empty after trimming show a warning and leave the form in place with
			// no request sent; showAlert holds this thread for 2 seconds.
			if (userName.length() == 0 || password.length() == 0) {
				showAlert("\u8bf7\u60a8\u586b\u5199\u5b8c\u6574\u6635\u79f0\u548c\u5bc6\u7801\uff01");
				return;
			}
			// Both branches build the client the same way; the mode reaches the server only
			// through getMode in the thread below.
			if (mode == "\u4fee\u6539") {
				request = new NetworkClient(this, userName, password,
						currentUser);
			} else {
				request = new NetworkClient(this, userName, password,
						currentUser);
			}
			// The request runs on its own thread so the UI event thread returns at once. The view
			// switches to screen -2 before sending, and request must be assigned before start
			// because run reads that field.
			new Thread() {
				public final void run() {
					MainMIDlet.gameView.setScreen(-2);
					MainMIDlet.display.setCurrent(MainMIDlet.gameView);
					request.sendUserRequest(getRequestPath(AccountForm.this), getMode(AccountForm.this));
				}
			}.start();

		}
		// Back shows game screen 5 in the mode that uses the alternate field labels, and screen -1
		// in the other two modes.
		if (label.equals("\u8fd4\u56de")) {
			if (mode == "\u4fee\u6539") {
				MainMIDlet.gameView.setScreen(5);
				MainMIDlet.display.setCurrent(MainMIDlet.gameView);
			} else {
				MainMIDlet.gameView.setScreen(-1);
				MainMIDlet.display.setCurrent(MainMIDlet.gameView);
			}
		}
	}

	/**
	 * The alert asks for a 4-second timeout, but the calling thread sleeps only 2 seconds, and
	 * most callers then make another screen current, which replaces the alert early.
	 */
	private void showAlert(String prompt) {
		alert = new Alert("\u63d0\u793a", prompt, null,
				AlertType.WARNING);
		alert.setTimeout(4000);
		MainMIDlet.display.setCurrent(alert);
		try {
			Thread.sleep(2000);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Codes -1 and 500 return to the form only once NetworkClient.requestDone is set. Otherwise
	 * they fall through to the mode switches, which have no case for them, and any code without a
	 * case leaves the current screen as it is.
	 */
	public final void handleResult(int resultCode) {
		// 服务器忙
		if ((resultCode == -1 || resultCode == 500)
				&& NetworkClient.requestDone) {
			// The form is made current both before and after the alert, so the form replaces the
			// alert once showAlert's 2-second sleep ends.
			MainMIDlet.display.setCurrent(this);
			showAlert("\u670d\u52a1\u5668\u5fd9\uff01\u8bf7\u91cd\u8bd5\u3002");
			MainMIDlet.display.setCurrent(this);

			return;
		}
		// In sign-in mode, 0 clears both fields and 1 clears only the password. 2 stores the user,
		// calls GameState.saveRecord(1) and releaseImages(-1), and then shows game screen 0.
		if (mode == "\u767b\u5f55") {
			switch (resultCode) {
			case 0:
				showAlert("\u7528\u6237\u540d\u4e0d\u5b58\u5728\uff0c\u8bf7\u786e\u8ba4\uff01");
				nameField.setString("");
				passwordField.setString("");
				MainMIDlet.display.setCurrent(this);
				break;

			case 1:
				showAlert("\u60a8\u8f93\u5165\u7684\u5bc6\u7801\u6709\u8bef\uff0c\u8bf7\u786e\u8ba4\uff01");
				passwordField.setString("");
				MainMIDlet.display.setCurrent(this);
				break;

			case 2:
				showAlert("\u767b\u5f55\u6210\u529f\uff01");
				MainMIDlet.currentUser = userName;
				GameState.saveRecord(1);
				GameState.releaseImages(-1);
				MainMIDlet.gameView.setScreen(0);
				MainMIDlet.display.setCurrent(MainMIDlet.gameView);

				break;

			default:
				break;
			}

		} else if (mode == "\u6ce8\u518c") {
			// Here 0 clears both fields, and 1 follows the same success path as sign-in code 2.
			switch (resultCode) {
			case 0:
				showAlert("\u60a8\u8f93\u5165\u7684\u7528\u6237\u540d\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u8bd5\uff01");
				nameField.setString("");
				passwordField.setString("");
				MainMIDlet.display.setCurrent(this);
				break;

			case 1:
				showAlert("\u6ce8\u518c\u6210\u529f\uff01");
				MainMIDlet.currentUser = userName;
				GameState.saveRecord(1);
				GameState.releaseImages(-1);
				MainMIDlet.gameView.setScreen(0);
				MainMIDlet.display.setCurrent(MainMIDlet.gameView);
				break;

			default:
				break;
			}
		}
		// In this mode, code 0 keeps the typed name and clears only the password, and success
		// returns to screen 5 without calling releaseImages.
		if (mode == "\u4fee\u6539")
			switch (resultCode) {
			case 0:
				showAlert("\u60a8\u60f3\u66f4\u65b0\u7684\u7528\u6237\u540d\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u8bd5\uff01");
				passwordField.setString("");
				MainMIDlet.display.setCurrent(this);
				break;

			case 1:
				showAlert("\u4fee\u6539\u6210\u529f\uff01");
				MainMIDlet.currentUser = userName;
				GameState.saveRecord(1);
				MainMIDlet.gameView.setScreen(5);
				MainMIDlet.display.setCurrent(MainMIDlet.gameView);
				break;

			default:
				break;
			}
		// Runs for every result that gets past the busy check, dropping the client so that the
		// next OK builds a fresh one.
		request = null;
		System.gc();
	}

	/**
	 * These static accessors are how the anonymous thread in commandAction reads this form's
	 * request path and mode.
	 */
	public static String getRequestPath(AccountForm form) {
		return form.requestPath;
	}

	public static String getMode(AccountForm form) {
		return form.mode;
	}
}
