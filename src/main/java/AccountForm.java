/*
 * Builds an MIDP form for one account task, picked by the mode byte, and checks its entries when
 * OK is pressed before passing them to the LoginScreen manager. The constructor appends a set of
 * text fields, notes and choice groups for that mode and registers the form as its own command
 * listener. commandAction then branches on the same mode and shows a two-second Alert for the
 * first failing check; on success it calls one manager request (mode 6 updates the owning
 * AccountScreen instead) and then release(). Back reports a login failure to the manager and also
 * releases. release() sends a handshake through the manager, sets MainCanvas painting back on and
 * nulls every field, so the form serves one submission.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The same fields carry different meanings per mode: passwordField holds an ID number in modes 27
 * and 30, confirmField a phone number in mode 22 or an email in mode 24, and thirdField a
 * confirmation copy in most modes but a real name in modes 4 and 26.
 */
public final class AccountForm extends Form
		implements CommandListener, ItemStateListener
{
	/**
	 * Read only in mode 6, where its selectedOption decides the layout and its pageIndex and state
	 * are updated after OK.
	 */
	private AccountScreen owner = null;
	/**
	 * Receives each validated submission, the Back notification and the handshake in release(); it
	 * is null after release().
	 */
	private LoginScreen accountManager = null;
	private Command okCommand;
	private Command backCommand;
	private TextField accountField;
	private TextField passwordField;
	private TextField confirmField;
	private TextField thirdField;
	private TextField idCardField;
	private StringItem noticeItem;
	private ChoiceGroup choiceGroup;
	/**
	 * Holds the single-character strings that isValidChars matches against: 26 lowercase letters
	 * and 10 digits, 36 entries. Uppercase input passes only because every caller lowercases
	 * before checking.
	 */
	private String[] allowedChars;
	/**
	 * Selects both the layout built in the constructor and the validation branch in commandAction,
	 * so the values handled in the two places must stay in step.
	 */
	private byte mode;

	/**
	 * A mode outside the listed cases leaves the form empty, with no commands and no command
	 * listener, so commandAction is never reached from it.
	 */
	public AccountForm(LoginScreen manager, AccountScreen screen, byte mode, String title)
	{
		super(title);
		allowedChars = new String[]{
				"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
				"n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
		};
		this.mode = mode;
		owner = screen;
		accountManager = manager;
		String[] choiceItems;
		// Created before the switch because every listed mode adds the same Back command.
		backCommand = new Command("返回", Command.CANCEL, 1);
		// 根据模式创建输入项
		switch (this.mode)
		{
			case 3:
				okCommand = new Command("确定", Command.OK, 1);
				// Mode 3 prefills account and password from GameUiHelper.fieldValues entries 0 and
				// 1; the later modes prefill only the account from entry 0.
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				// The 16-character maximum of these fields enforces the upper end of the 6 to 16
				// length rule; commandAction only checks the lower end.
				passwordField = new TextField("请输入密码：", GameUiHelper.fieldValues[1], 16, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 4:
				// Mode 4 prefills from the manager's saved credentials and copies saved[1] into
				// both password fields, so an untouched form passes the match check.
				String[] saved = accountManager.getCredentials();
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", saved[0], 16, TextField.ANY);
				passwordField = new TextField("请输入密码：", saved[1], 16, TextField.ANY);
				confirmField = new TextField("请确认密码：", saved[1], 16, TextField.ANY);
				thirdField = new TextField("请输入真实姓名:", "", 16, TextField.ANY);
				noticeItem = new StringItem("说明:", "请确认您的帐号和密码，只能用6~16位数字或字母组成");
				idCardField = new TextField("请输入证件号：", "", 18, TextField.ANY);
				choiceItems = new String[3];
				choiceItems[0] = "身份证";
				choiceItems[1] = "军官证";
				choiceItems[2] = "护照";
				choiceGroup = new ChoiceGroup("选择证件类型", ChoiceGroup.POPUP, choiceItems, null);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(noticeItem);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 5:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("输入旧密码：", "", 16, TextField.ANY);
				confirmField = new TextField("输入新密码:", "", 16, TextField.ANY);
				thirdField = new TextField("请确认新密码:", "", 16, TextField.ANY);
				noticeItem = new StringItem("说明:", "请确认您的账号和密码，只能用6~16位数字或字母组成.");
				// Modes 5, 7 and 9 place the note above the fields instead of below them.
				this.append(noticeItem);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 6:
				okCommand = new Command("确定", Command.OK, 1);
				// When owner.selectedOption is 2, only a new-password field is shown and accountField
				// stays null. The OK handler checks the same cursor value, so the two must stay in
				// step.
				if (owner.selectedOption != 2)
				{
					accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				}
				if (owner.selectedOption == 2)
				{
					passwordField = new TextField("输入新密码：", "", 16, TextField.ANY);
				}
				else
				{
					passwordField = new TextField("输入密码：", "", 16, TextField.ANY);
				}
				if (owner.selectedOption != 2)
				{
					this.append(accountField);
				}
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 7:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("账号(必填)：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("游戏密码(必填)：", "", 16, TextField.ANY);
				confirmField = new TextField("高级密码(必填):", "", 16, TextField.ANY);
				thirdField = new TextField("确认高级密码(必填):", "", 16, TextField.ANY);
				noticeItem =
						new StringItem("说明:", "高级密码是用来冻结账号、找回密码、重置绑定手机号等作用。请您牢记自己的高级密码，一旦忘记则不能找回。");
				this.append(noticeItem);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 9:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("输入旧高级密码：", "", 16, TextField.ANY);
				confirmField = new TextField("输入新高级密码", "", 16, TextField.ANY);
				thirdField = new TextField("请确认新高级密码", "", 16, TextField.ANY);
				noticeItem = new StringItem("说明:", "请确认您的账号和密码，只能用6~16位数字或字母组成。请牢记您修改的新高级密码，一旦丢失将无法找回。切记！");
				this.append(noticeItem);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 21:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				// The popup index, 0 for phone and 1 for email, is later cast straight to a byte
				// and sent.
				String[] methods = new String[2];
				methods[0] = "手机找回";
				methods[1] = "邮箱找回";
				choiceGroup = new ChoiceGroup("找回方式：", ChoiceGroup.POPUP, methods, null);
				this.append(accountField);
				this.append(choiceGroup);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 22:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				// The phone fields are capped at 11 characters to match the exact-length check in
				// the mode 22 handler.
				confirmField = new TextField("请输入手机号：", "", 11, TextField.ANY);
				thirdField = new TextField("请确认手机号：", "", 11, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 23:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 24:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				// Email fields allow up to 50 characters; the mode 24 handler checks only that
				// they are non-empty and equal.
				confirmField = new TextField("请输入邮箱地址:", "", 50, TextField.ANY);
				thirdField = new TextField("请确认邮箱地址:", "", 50, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 25:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 26:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入密码：", "", 16, TextField.ANY);
				confirmField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				thirdField = new TextField("请输入真实姓名:", "", 16, TextField.ANY);
				idCardField = new TextField("请输入证件号：", "", 18, TextField.ANY);
				String[] cardTypes = new String[3];
				cardTypes[0] = "身份证";
				cardTypes[1] = "军官证";
				cardTypes[2] = "护照";
				// The selected card-type index 0, 1 or 2 becomes the value 1, 2 or 3 on submit.
				choiceGroup = new ChoiceGroup("选择证件类型", ChoiceGroup.POPUP, cardTypes, null);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.append(choiceGroup);
				this.append(idCardField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 27:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				// In mode 27 passwordField takes an ID number, so it allows 18 characters.
				passwordField = new TextField("请输入证件号：", "", 18, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 28:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入密码：", "", 16, TextField.ANY);
				confirmField = new TextField("请输入高级密码：", "", 16, TextField.ANY);
				thirdField = new TextField("请确认高级密码：", "", 16, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 29:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入旧高级密码：", "", 16, TextField.ANY);
				confirmField = new TextField("请输入新高级密码：", "", 16, TextField.ANY);
				thirdField = new TextField("请确认新高级密码：", "", 16, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.append(confirmField);
				this.append(thirdField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			case 30:
				okCommand = new Command("确定", Command.OK, 1);
				accountField = new TextField("请输入账号：", GameUiHelper.fieldValues[0], 16, TextField.ANY);
				passwordField = new TextField("请输入证件号码：", "", 18, TextField.ANY);
				this.append(accountField);
				this.append(passwordField);
				this.addCommand(okCommand);
				this.addCommand(backCommand);
				this.setCommandListener(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Only OK and Back are handled. In most modes OK runs its checks in a fixed order and stops at
	 * the first failure with an Alert, leaving the form open with its text intact; only when every
	 * check passes does it call the manager and release().
	 */
	public final void commandAction(Command c, Displayable s)
	{
		if (c == okCommand)
		{
			// Mode 3 checks, in order, non-empty trimmed text, allowed characters, then a minimum
			// length of 6. Example: account "abc12" with password "pass123" passes the character
			// check but fails on the account length of 5.
			if (mode == 3)
			{
				if (!(accountField.getString().trim()).equals("") &&
						!(passwordField.getString().trim()).equals(""))
				{
					// isValidChars rejects spaces, so a value that passes here has no surrounding
					// whitespace, and the raw lengths checked next equal the trimmed ones.
					if (isValidChars(accountField.getString().toLowerCase()) &&
							isValidChars(
									passwordField.getString().toLowerCase()))
					{
						if (accountField.getString().length() >= 6 &&
								passwordField.getString().length() >= 6)
						{
							accountManager
									.setLoginFields(accountField.getString(), passwordField.getString());
							release();
						}
						else
						{
							showAlert("用户名和密码的长度为6～16", 2000);
						}
					}
					else
					{
						showAlert("非法字符，用户名和密码只能为数字和英文组合。", 2000);
					}
				}
				else
				{
					showAlert("用户名和密码不能为空", 2000);
				}
			}
			else if (mode == 4)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if (!(passwordField.getString().trim()).equals("") &&
						!(confirmField.getString().trim()).equals(""))
				{
					// The passwords are compared exactly and case-sensitively before the character
					// check, so "Abc123" and "abc123" fail as a mismatch although both would pass
					// isValidChars.
					if (!passwordField.getString().equals(confirmField.getString()))
					{
						showAlert("两次输入的密码不一致。", 2000);
					}
					else
					{
						if (isValidChars(accountField.getString().toLowerCase()) &&
								isValidChars(
										passwordField.getString().toLowerCase()))
						{
							if (accountField.getString().length() >= 6 &&
									passwordField.getString().length() >= 6)
							{
								// Only account and password come from the form; the other
								// arguments are empty strings and byte 0.
								accountManager.sendCreateRole(accountField.getString(),
										passwordField.getString(), "",
										(byte) 0, "");
								release();
							}
							else
							{
								showAlert("账号和密码的长度为6～16位。", 2000);
							}
						}
						else
						{
							showAlert("非法字符，账号和密码只能为数字和英文组合。", 2000);
						}
					}
				}
				else
				{
					showAlert("密码不能为空", 2000);
				}
			}
			else if (mode == 5)
			{
				// Mode 5 needs all four fields non-empty, the two new passwords equal, all four
				// valid, then account, old and new password at least 6 long; thirdField needs no
				// separate length check because it equals confirmField by then.
				if ((accountField.getString().trim()).equals("") ||
						(passwordField.getString().trim()).equals("") ||
						(confirmField.getString().trim()).equals("") ||
						(thirdField.getString().trim()).equals(""))
				{
					showAlert("用户名和密码不能为空", 2000);
				}
				else
				{
					if (!confirmField.getString().equals(thirdField.getString()))
					{
						showAlert("两次输入的密码不一致！", 2000);
					}
					else
					{
						if (isValidChars(accountField.getString().toLowerCase()) &&
								isValidChars(
										passwordField.getString().toLowerCase()) &&
								isValidChars(
										confirmField.getString().toLowerCase()) &&
								isValidChars(
										thirdField.getString().toLowerCase()))
						{
							if (accountField.getString().length() >= 6 &&
									confirmField.getString().length() >= 6 &&
									passwordField.getString().length() >= 6)
							{
								// The arguments are account, old password, new password and byte
								// 0.
								accountManager
										.startLogin(accountField.getString(), passwordField.getString(),
												confirmField.getString(), (byte) 0);
								release();
							}
							else
							{
								showAlert("用户名和密码的长度为6～16", 2000);
							}
						}
						else
						{
							showAlert("非法字符，用户名和密码只能为数字和英文组合。", 2000);
						}
					}
				}
			}
			else if (mode == 6)
			{
				// release() 会清空 owner，先保留引用
				AccountScreen screen = owner;
				// In the new-password-only layout accountField is null, so this branch must not
				// touch it; it checks emptiness and characters but no minimum length.
				if (screen.selectedOption == 2)
				{
					if ((passwordField.getString().trim()).equals(""))
					{
						showAlert("用户名和密码不能为空", 2000);
					}
					else
					{
						if (!isValidChars(passwordField.getString().toLowerCase()))
						{
							showAlert("非法字符，用户名和密码只能为数字和英文组合。",
									2000);
						}
						else
						{
							release();
						}
					}
				}
				else
				{
					if ((accountField.getString().trim()).equals("") ||
							(passwordField.getString().trim()).equals(""))
					{
						showAlert("用户名和密码不能为空", 2000);
					}
					else
					{
						if (isValidChars(accountField.getString().toLowerCase()) &&
								isValidChars(
										passwordField.getString().toLowerCase()))
						{
							if (accountField.getString().length() >= 6 &&
									passwordField.getString().length() >= 6)
							{
								release();
							}
							else
							{
								showAlert("用户名和密码的长度为6～16", 2000);
							}
						}
						else
						{
							showAlert("非法字符，用户名和密码只能为数字和英文组合。",
									2000);
						}
					}
				}
				// This runs after the validation branch whatever its outcome, so the page resets
				// to 1 and setState is called even when an Alert was shown; the local screen is
				// used because release() may already have nulled owner.
				screen.pageIndex = 1;
				screen.setState((byte) 1, screen.state);
			}
			else if (mode == 28)
			{
				// Mode 28 reports each empty field separately, then checks characters, then the
				// minimum length of all four, then the advanced-password match.
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("密码不能为空", 2000);
				}
				else if ((confirmField.getString().trim()).equals(""))
				{
					showAlert("请输入您的高级密码", 2000);
				}
				else if ((thirdField.getString().trim()).equals(""))
				{
					showAlert("请确定您的高级密码", 2000);
				}
				else if (isValidChars(accountField.getString().toLowerCase()) &&
						isValidChars(
								passwordField.getString().toLowerCase()) &&
						isValidChars(
								confirmField.getString().toLowerCase()) &&
						isValidChars(
								thirdField.getString().toLowerCase()))
				{
					if (accountField.getString().length() < 6 ||
							passwordField.getString().length() < 6 ||
							confirmField.getString().length() < 6 ||
							thirdField.getString().length() < 6)
					{
						showAlert("用户名和密码的长度为6～16。", 2000);
					}
					else
					{
						if (!confirmField.getString().equals(thirdField.getString()))
						{
							showAlert("两次输入的高级密码不一致。", 2000);
						}
						else
						{
							// confirmField already equals thirdField here, so this compares the
							// game password with the advanced password and rejects them when they
							// are the same.
							if (passwordField.getString().equals(thirdField.getString()))
							{
								showAlert("密码和高级密码不能相同。", 2000);
							}
							else
							{
								// The arguments are account, game password and advanced password;
								// the confirmation copy is not sent.
								accountManager
										.sendLoginRequest(accountField.getString(), passwordField.getString(),
												confirmField.getString());
								release();
							}
						}
					}
				}
				else
				{
					showAlert("非法字符，用户名和密码只能为数字和英文组合。", 2000);
				}
			}
			else if (mode == 29)
			{
				// Unlike mode 28, the match check comes before the character check, and
				// thirdField's length is not tested since it equals confirmField.
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("旧高级密码不能为空", 2000);
				}
				else if ((confirmField.getString().trim()).equals(""))
				{
					showAlert("请输入你的新高级密码", 2000);
				}
				else if ((thirdField.getString().trim()).equals(""))
				{
					showAlert("请确定您的新高级密码", 2000);
				}
				else if (!confirmField.getString().equals(thirdField.getString()))
				{
					showAlert("两次输入的新高级密码不一致！", 2000);
				}
				else if (isValidChars(accountField.getString().toLowerCase()) &&
						isValidChars(
								passwordField.getString().toLowerCase()) &&
						isValidChars(
								confirmField.getString().toLowerCase()) &&
						isValidChars(
								thirdField.getString().toLowerCase()))
				{
					if (accountField.getString().length() < 6 ||
							confirmField.getString().length() < 6 ||
							passwordField.getString().length() < 6)
					{
						showAlert("账号和密码的长度为6～16", 2000);
					}
					else
					{
						// The arguments are account, old advanced password, new advanced password
						// and byte 1, where mode 5 sends byte 0 to startLogin.
						accountManager
								.startRegister(accountField.getString(), passwordField.getString(),
										confirmField.getString(), (byte) 1);
						release();
					}
				}
				else
				{
					showAlert("非法字符，账号和密码只能为数字和英文组合。", 2000);
				}
			}
			else if (mode == 21)
			{
				// Mode 21 checks only that the account is non-empty; the recovery method is the
				// popup index.
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else
				{
					accountManager.sendRequest(accountField.getString(),
							(byte) choiceGroup.getSelectedIndex());
					release();
				}
			}
			else if (mode == 22)
			{
				// The phone fields are tested for emptiness on their raw text, and the
				// 11-character length on raw confirmField; the match uses trimmed text, and the
				// phone digits are not passed through isValidChars. Example: "1234567890", with 10
				// characters, gives the wrong-number Alert.
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString()).trim().equals(""))
				{
					showAlert("高级密码不能为空", 2000);
				}
				else if ((confirmField.getString()).equals(""))
				{
					showAlert("手机号不能为空", 2000);
				}
				else if ((thirdField.getString()).equals(""))
				{
					showAlert("请确认手机号", 2000);
				}
				else if ((confirmField.getString()).length() != 11)
				{
					showAlert("手机号不正确", 2000);
				}
				else if (!(confirmField.getString().trim())
						.equals((thirdField.getString().trim())))
				{
					showAlert("两次输入的手机号不一致", 2000);
				}
				else if (isValidChars(accountField.getString().toLowerCase()) &&
						isValidChars(
								passwordField.getString().toLowerCase()))
				{
					if (accountField.getString().length() < 6 ||
							passwordField.getString().length() < 6)
					{
						showAlert("账号、高级密码的长度为6～16", 2000);
					}
					else
					{
						// The arguments are account, advanced password and the phone number from
						// confirmField.
						accountManager
								.sendQuery(accountField.getString(), passwordField.getString(),
										confirmField.getString());
						release();
					}
				}
				else
				{
					showAlert("非法字符，账号、高级密码只能为数字和英文组合。", 2000);
				}
			}
			else if (mode == 23)
			{
				// Mode 23 checks only emptiness and sends the untrimmed strings.
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("请输入账号的高级密码", 2000);
				}
				else
				{
					accountManager.sendDelete(accountField.getString(),
							passwordField.getString());
					release();
				}
			}
			else if (mode == 24)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("高级密码不能为空", 2000);
				}
				else if ((confirmField.getString().trim()).equals("") ||
						(thirdField.getString().trim()).equals(""))
				{
					showAlert("邮箱不能为空", 2000);
				}
				else
				{
					// Mode 24 checks the length of account and password but does not run
					// isValidChars; the emails are compared trimmed but confirmField is sent
					// untrimmed.
					if (accountField.getString().length() < 6 ||
							passwordField.getString().length() < 6)
					{
						showAlert("用户名和密码的长度为6～16", 2000);
					}
					else
					{
						if (!confirmField.getString().trim().equals(thirdField.getString().trim()))
						{
							showAlert("两次输入的邮箱不一致。", 2000);
						}
						else
						{
							accountManager
									.sendChangePassword(accountField.getString(), passwordField.getString(),
											confirmField.getString());
							release();
						}
					}
				}
			}
			else if (mode == 25)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("高级密码不能为空", 2000);
				}
				else
				{
					// Mode 25 checks only emptiness before sending account and advanced password.
					accountManager.sendSelectRole(accountField.getString(),
							passwordField.getString());
					release();
				}
			}
			else if (mode == 26)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("密码不能为空", 2000);
				}
				else if ((confirmField.getString().trim()).equals(""))
				{
					showAlert("高级密码不能为空", 2000);
				}
				else if ((thirdField.getString().trim()).equals(""))
				{
					showAlert("请输入您的真实姓名", 2000);
				}
				else if ((idCardField.getString().trim()).equals(""))
				{
					showAlert("证件号不能为空", 2000);
				}
				else
				{
					// 设定证件类型
					byte cardType = (byte) choiceGroup.getSelectedIndex();
					// Mode 26 checks only emptiness, not characters or length. (byte)(1 +
					// cardType) maps popup index 0, 1, 2 to 1, 2, 3.
					accountManager.sendRegisterRequest(accountField.getString(),
							passwordField.getString(), confirmField.getString(),
							thirdField.getString(), (byte) (1 + cardType),
							idCardField.getString());
					release();
				}
			}
			else if (mode == 27)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("请输入账号绑定的证件号码", 2000);
				}
				else
				{
					// Mode 27 sends the account and the ID number typed into passwordField.
					accountManager.sendCredentials(accountField.getString(),
							passwordField.getString());
					release();
				}
			}
			else if (mode == 30)
			{
				if ((accountField.getString().trim()).equals(""))
				{
					showAlert("账号不能为空。", 2000);
				}
				else if ((passwordField.getString().trim()).equals(""))
				{
					showAlert("请输入账号绑定的证件号码", 2000);
				}
				else
				{
					// Mode 30 sends the account and the ID number from passwordField, with the
					// same checks as mode 27.
					accountManager.sendBindRequest(accountField.getString(),
							passwordField.getString());
					release();
				}
			}
		}
		else if (c == backCommand)
		{
			// Back notifies the manager before release() nulls the reference; the fields are not
			// validated.
			accountManager.handleLoginFailure();
			release();
		}
	}

	/**
	 * Required by ItemStateListener; no item change is acted on.
	 */
	public final void itemStateChanged(Item item)
	{
	}

	/**
	 * Must be the last step of each handler. sendHandshake2 runs before accountManager is nulled,
	 * and afterwards every field, allowedChars included, is null, so a later commandAction or
	 * isValidChars call would throw NullPointerException.
	 */
	private void release()
	{
		accountManager.sendHandshake2();
		// Sets MainCanvas.paintEnabled back to true as part of closing the form.
		MainCanvas.paintEnabled = true;
		this.owner = null;
		this.accountManager = null;
		this.okCommand = null;
		this.backCommand = null;
		this.accountField = null;
		this.passwordField = null;
		this.confirmField = null;
		this.thirdField = null;
		this.idCardField = null;
		this.noticeItem = null;
		this.choiceGroup = null;
		this.allowedChars = null;
	}

	// 只允许小写字母和数字
	private boolean isValidChars(String str)
	{
		// Compares each one-character substring with allowedChars by a linear scan; any miss sets
		// valid to false and it stays false. An empty string returns true, so callers test for
		// emptiness first. Example: "ab_12" fails at the underscore, while "abc123" passes.
		boolean valid = true;
		for (int i = 0; i < str.length(); i++)
		{
			String charFound = str.substring(i, i + 1);
			boolean keyFound = false;
			for (int j = 0; j < allowedChars.length; j++)
			{
				if (charFound.equals(allowedChars[j]))
				{
					keyFound = true;
					break;
				}
			}
			if (!keyFound)
			{
				valid = false;
			}
		}
		return valid;
	}

	private static void showAlert(String str, int timeout)
	{
		// Because the Alert is passed to setCurrent, MIDP brings back the screen that was current,
		// this form, once the alert times out, so the user can correct the entry.
		Alert alert = new Alert("");
		alert.setString(str);
		alert.setTimeout(2000);
		// The Display comes from the running GameMIDlet instance, so this works only while that
		// instance exists.
		Display display = Display.getDisplay(GameMIDlet.getInstance());
		display.setCurrent(alert);
	}
}
