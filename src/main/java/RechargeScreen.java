/*
 * Runs a game client's recharge and coin-exchange screen. It builds a UI stage from layout files,
 * turns keys and touches into requests written to controller.outputBuffer and sent over
 * controller.connection, and reads replies from controller.inputBuffer. setModeWithLabel parses a
 * server reply and builds either the query view or a recharge form. setMode selects a view by
 * setting state, and paint, onKey and handleTouch then dispatch on state to handleRecharge or
 * handleQuery. Those two share a switch on channel id and an action code (0 builds the stage, 1
 * handles a key, 2 draws); onResponse sets dialogState and msg from reply results, which the
 * recharge view draws as a dialog and uses to decide how keys act.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/// 充值的界面
public final class RechargeScreen implements ScreenHandler {

	/**
	 * Current input form; openInputForm replaces it each time it runs.
	 */
	private InputForm inputFrame;

	private GameApp controller;
	/**
	 * Selects the view: -1 is the recharge form and 120 the query/exchange view; any other value
	 * makes paint and onKey do nothing.
	 */
	private short state/* 状态机 */;
	/**
	 * 0 means the form takes keys; onResponse sets 1 or 2 for a success or failure reply, which
	 * makes the recharge view draw msg as a dialog and act only on dismiss keys.
	 */
	private byte dialogState;

	/** 屏幕控制 (相当于一个容器) */
	public Stage stage;

	/**
	 * waitSending goes to controller.setWaiting before each request, and waitDone after an
	 * exchange reply.
	 */
	private static byte waitNone = 0;
	private static byte waitSending = 1;
	private static byte waitDone = 2;

	/**
	 * Text of the last exchange reply, success or failure; it is always posted to
	 * controller.messages.
	 */
	private String exchangeResult;

	/**
	 * Text drawn in the dialog while dialogState is nonzero; onResponse overwrites it from each
	 * card or channel reply.
	 */
	private String msg;
	/**
	 * Payment channel name read from the server in setModeWithLabel; key handling branches on it,
	 * and sendChannelPay sends it back.
	 */
	private String channel;
	private int cardTypeId;
	/**
	 * Balance read with each query reply; an exchange amount above it is refused before any
	 * request is sent.
	 */
	private int coinBalance;

	/**
	 * Target number and text for recharge SMS, filled only from an SMS reply and cleared by
	 * refresh.
	 */
	private String smsNumber;
	private String smsContent;

	/**
	 * Copy of channel that handleTouch uses to pick the submit button; it holds "" until the first
	 * recharge reply.
	 */
	private String paytype;

	public RechargeScreen(GameApp controller) {
		this.inputFrame = null;
		this.dialogState = (byte) 0;
		this.exchangeResult = null;
		this.msg = "充值成功！";
		this.channel = "";
		this.paytype = "";
		this.controller = controller;
	}

	/**
	 * Sends the coin amount as one int under command 290 and returns what connection.send reports;
	 * the reply comes back to onResponse case 290.
	 */
	public final boolean requestExchange(int i) {
		this.controller.setWaiting(waitSending);
		this.controller.outputBuffer.reset();
		this.controller.outputBuffer.writeInt(i);
		return this.controller.connection.send(290, this.controller.outputBuffer.toByteArray());
	}

	/**
	 * Draw dispatch: action 2 of the view chosen by state; the blank strings and null lines are
	 * not used when drawing.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
		case -1:
			handleRecharge("", null, "", this.controller.channelId, 0, g, 2);
			break;
		case 120:
			handleQuery("", "", this.controller.channelId, 0, g, 2);
			break;
		}
	}

	/**
	 * Builds a new InputForm for field code i with this screen as owner and makes it the current
	 * Displayable of the MIDlet's display, replacing the canvas until update runs.
	 */
	private void openInputForm(int i) {
		this.inputFrame = null;
		this.inputFrame = new InputForm(i, this);
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.inputFrame);
	}

	/**
	 * The input form closed: the canvas comes back.
	 */
	public final void update() {
		this.controller.clientContext.inputOpen = false;
		this.controller.clientContext.returnToScreen();
	}

	/**
	 * An input form covers the canvas.
	 */
	public final void pause() {
		this.controller.clientContext.inputOpen = true;
	}

	/**
	 * Shows str through clientContext.showAlert with a fixed 2000; the int argument is not passed
	 * on.
	 */
	public final void showMessage(String str, int i) {
		this.controller.clientContext.showAlert(str, 2000);
	}

	/**
	 * Returns -6 when the pointer lands on the view's submit button, the same code the key
	 * handlers treat as submit. Otherwise it returns what stage.updateFocus gave, or -1000 when
	 * there is no stage.
	 */
	public final int handleTouch() {
		int programEvent = -1000;

		if (this.stage != null) {
			programEvent = this.stage.updateFocus();
		}

		switch (this.state) {
		case -1:
			if (this.stage != null) {
				programEvent = this.stage.updateFocus();
			}
			// Index of the submit LabelItem in the layout loaded for paytype: 3 in the SMS layout,
			// 7 in the channel card layout, 9 in the default card layout and 2 in the mobile list
			// layout. Example: paytype "CARD" with channelId 61104 picks 7, the element that
			// handleRecharge labels as the button.
			int other = -1;
			if (this.paytype.equals("SMS")) {
				other = 3;
			} else if (this.paytype.equals("CARD")) {
				switch (this.controller.channelId) {
				case 60976:
				case 60977:
				case 61075:
				case 61076:
				case 61078:
				case 61079:
				case 61104:
				case 61105:
				case 61153:
				case 61154:
					other = 7;
					break;
				default:
					other = 9;
				}

			} else if ((this.paytype.equals("CMCC_NEW_PLT"))
					|| (this.paytype.equals("WAP"))) {
				other = 2;
			}

			// 触摸落在提交按钮上时视为确认键
			Widget localLabelItem1 = (Widget) labelItem(other);
			// Hit test of the pointer against the button's position, width and height.
			if (Input.contains(localLabelItem1.posX, Input.pointerX,
					localLabelItem1.posY, Input.pointerY, localLabelItem1.width,
					localLabelItem1.height))
				programEvent = -6;
			break;
		case 120:
			// In the default query view, paint sets these bounds to the amount field on every
			// frame, so a touch there opens the number input form.
			if (Input.inBounds()) {
				openInputForm(2);
			}
			// Element 4 is the submit label in the default query layout.
			Widget localLabelItem6 = (Widget) labelItem(4);
			if (Input.contains(localLabelItem6.posX, Input.pointerX,
					localLabelItem6.posY, Input.pointerY, localLabelItem6.width,
					localLabelItem6.height))
				programEvent = -6;
			break;
		}

		return programEvent;
	}

	/**
	 * Mode 2 enters the recharge view and mode 1 the query view. For the bank channels, whose
	 * reply builds no form, mode 2 leaves state unchanged.
	 */
	public final void setMode(byte mode) {
		switch (mode) {
		case (byte) 2:
			if (this.channel.equals("BANK_TRANSFER")
					|| this.channel.equals("ONLINE_BANKING"))
				break;
			this.state = (short) -1;
			break;
		case (byte) 1:
			this.state = (short) 120;
			break;
		}
	}

	/**
	 * Parses a reply already waiting in controller.inputBuffer, so fields must be read in the
	 * exact order the reply holds them; label becomes the title text of a recharge form.
	 */
	public final void setModeWithLabel(byte mode, String label) {
		switch (mode) {
		case (byte) 1: {
			// Modes 1 and 3 read the same layout (info text, detail text, then the coin balance)
			// and build the query view.
			String info = this.controller.inputBuffer.readString();
			String detail = this.controller.inputBuffer.readString();
			this.coinBalance = this.controller.inputBuffer.readInt();
			showQuery(info, detail);
			break;
		}
		case (byte) 2: {
			// A recharge reply starts with message, channel name and a result int. Only result 0
			// carries channel-specific data; any other result just posts message.
			String message = this.controller.inputBuffer.readString();
			this.channel = this.controller.inputBuffer.readString();
			this.paytype = this.channel;
			int result = this.controller.inputBuffer.readInt();
			if (result == 0) {
				String[] lines = null;
				if (this.channel.equals("SMS")) {
					this.smsNumber = this.controller.inputBuffer.readString();
					this.smsContent = this.controller.inputBuffer.readString();
					this.paytype = this.channel;
					showRecharge(this.paytype, lines, label);
					this.state = (short) -1;
				} else if (this.channel.equals("CARD")) {
					this.cardTypeId = this.controller.inputBuffer.readInt();
					// The count is read as a signed byte, so a zero or negative count leaves lines
					// null and the form gets no option lines.
					int row = (byte) this.controller.inputBuffer.readByte();

					if (row > 0) {
						lines = new String[row];

						byte col = (byte) 0;

						while (col < row) {
							lines[col] = this.controller.inputBuffer.readString();
							col = (byte) (col + 1);
						}

					}

					this.paytype = this.channel;
					showRecharge(this.paytype, lines, label);
					this.state = (short) -1;
				} else if ((this.channel.equals("CMCC_NEW_PLT"))
						|| (this.channel.equals("WAP"))) {
					// For the mobile channels, a count of zero or below builds nothing and leaves
					// state as it was.
					int it = (byte) this.controller.inputBuffer.readByte();
					if (it > 0) {
						lines = new String[it];
						for (byte i = 0; i < it; i = (byte) (i + 1)) {
							lines[i] = this.controller.inputBuffer.readString();
						}
						this.paytype = this.channel;
						showRecharge(this.paytype, lines, label);
						this.state = (short) -1;
					}
				} else if ((this.channel.equals("BANK_TRANSFER"))
						|| (this.channel.equals("ONLINE_BANKING"))) {
					// Bank channels carry only a URL, which is handed to ImageLoader.openUrl; no
					// stage is built and state is not changed here.
					String url = this.controller.inputBuffer.readString();
					ImageLoader.openUrl(GameMIDlet
							.getInstance(), url);
				}

			} else
				this.controller.messages.addInfo(message);
			break;
		}
		case (byte) 3: {
			String info = this.controller.inputBuffer.readString();
			String detail = this.controller.inputBuffer.readString();
			this.coinBalance = this.controller.inputBuffer.readInt();
			showQuery(info, detail);
			break;
		}
		}
	}

	/**
	 * Handles replies to this screen's requests: 289, 603, 623 and 629 answer card recharges, 299
	 * a mobile channel payment and 290 an exchange. Each reply starts with a result byte where 1
	 * means success. The handler then sets dialogState and msg for the dialog, or for 290 posts
	 * the text.
	 */
	public final void onResponse(int event) {
		switch (event) {
		case 289:
			this.controller.setWaiting((byte) 0);
			if (this.controller.inputBuffer.readByte() == 1) {
				this.dialogState = (byte) 1;
				// For 289 and 299 a success byte carries no text, so a fixed message is used; a
				// failure reads the server's text instead.
				this.msg = "充值信息已经提交，请稍候到“查询&兑换元宝”中查看结果！";
			} else {
				this.dialogState = (byte) 2;
				this.msg = this.controller.inputBuffer.readString();
			}
			break;
		case 290:
			// Unlike the other replies, this sets the wait state to waitDone rather than 0.
			this.controller.setWaiting(waitDone);
			if (this.controller.inputBuffer.readByte() == 1) {
				this.exchangeResult = this.controller.inputBuffer.readString();
				// Element 0 of the query layout is a TextListBox. A null stage or an element of
				// another type throws a RuntimeException that is caught here, so the text still
				// reaches controller.messages below.
				try {
					((TextListBox) this.stage.getElement((byte) 0))
							.setText(this.exchangeResult);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} else {
				this.exchangeResult = this.controller.inputBuffer.readString();
			}
			this.controller.messages.addInfo(this.exchangeResult);
			break;
		case 623:
		case 629:
		case 603:
			this.controller.setWaiting((byte) 0);
			if (this.controller.inputBuffer.readByte() == 1) {
				this.dialogState = (byte) 1;
				this.msg = this.controller.inputBuffer.readString();
			} else {
				this.dialogState = (byte) 2;
				this.msg = this.controller.inputBuffer.readString();
			}
			break;
		case 299:
			this.controller.setWaiting((byte) 0);
			if (this.controller.inputBuffer.readByte() == 1) {
				this.dialogState = (byte) 1;
				this.msg = "充值信息已经提交，请稍候到“查询&兑换元宝”中查看结果！";
			} else {
				this.dialogState = (byte) 2;
				this.msg = this.controller.inputBuffer.readString();
			}
			break;
		}
	}

	/**
	 * Key dispatch: action 1 of the view chosen by state.
	 */
	public final void onKey(int keyCode) {
		switch (this.state) {
		case -1:
			handleRecharge("", null, "", this.controller.channelId, keyCode, null, 1);
			break;
		case 120:
			handleQuery("", "", this.controller.channelId, keyCode, null, 1);
			break;
		}
	}

	/**
	 * Updates the stage, then drops controller and the per-session values. Every other method
	 * reads controller, so no other method of this screen may run after this call.
	 */
	public final void refresh() {
		if (this.stage != null) {
			this.stage.update();
		}

		this.controller = null;
		this.exchangeResult = null;
		this.dialogState = (byte) 0;
		this.smsNumber = null;
		this.smsContent = null;
	}

	private void showQuery(String info, String detail) {
		handleQuery(info, detail, this.controller.channelId, 0, null, 0);
	}

	/**
	 * Called by showQuery (action 0, build), onKey (1, key) and paint (2, draw). The ten listed
	 * channel ids get a read-only layout with no exchange; every other id gets the exchange form
	 * with an amount field at element 3.
	 */
	private void handleQuery(String info, String detail, int channelId, int key, Graphics g,
			int action) {
		switch (channelId) {
		case 61075:
		case 60976:
		case 61076:
		case 61104:
		case 60977:
		case 61105:
		case 61078:
		case 61153:
		case 61079:
		case 61154:
			switch (action) {
			case 0:
				this.stage = new Stage();
				this.stage.load(
						"/data/ui/QueryChange_Channel.bin");
				textListBox(0).setText(info);
				textListBox(1).setText(detail);
				this.stage.layout();
				break;
			case 1:
				if (this.stage == null) {
					// Without a stage only -7 acts, leaving for screen 3.
					if (key == -7) {
						this.controller.clientContext.setScreen((short) 3, true);
					}
					return;
				}
				this.stage.handleKey(key);
				// In this read-only view, -7, -6 and -5 all return to screen 3 after the stage has
				// seen the key.
				if ((key == -7) || (key == -6) || (key == -5))
					this.controller.clientContext.setScreen((short) 3, true);
				break;
			case 2:
				UiPainter.drawTitleWithBar(g, "充值查询", 195);
				UiPainter.drawBottomBar((byte) 0, (byte) 1, g);
				if (this.stage != null)
					this.stage.paint(g);
				break;
			}
			break;
		default:
			switch (action) {
			case 0:
				this.stage = new Stage();
				this.stage.load("/data/ui/QueryChange.bin");
				textListBox(0).setText(info);
				textListBox(1).setText(detail);
				// Mode 0 on the amount field, the mode that the recharge form's # key pairs with
				// the text editor's numeric input.
				inputField(3).mode = (byte) 0;
				textElement(2).text = "请输入要兑换的天币数:";
				labelItem(4).text = "提交";
				this.stage.layout();
				break;
			case 1:
				if (this.stage == null) {
					if (key == -7) {
						this.controller.clientContext.setScreen((short) 3, true);
					}
					return;
				}
				this.stage.handleKey(key);
				// Fire on the amount field opens its input form; it was tested inside the branch
				// that leaves -5 out, so no key could reach it.
				if ((key == -5) && (((Widget) this.stage.focusedElement()).kind == 2)) {
					openInputForm(2);
					return;
				}
				// Keys other than -6 and -5 go no further: -7 leaves for screen 3 and the rest
				// return.
				if ((key != -6) && (key != -5)) {
					if (key == -7) {
						this.controller.clientContext.setScreen((short) 3, true);
						break;
					}
					return;
				}
				// Checks run in order: empty, above coinBalance, then zero or below. Example with
				// coinBalance 50: "80" is refused as too many coins, "0" or "-5" sends the user to
				// the recharge screen, and "30" sends 290 with 30.
				String amountText = inputField(3).text;
				if (StringUtil.isEmpty(amountText)) {
					this.controller.messages.addInfo("请输入要兑换的天币数！");
					break;
				}
				int amount = Integer.parseInt(amountText);
				if (amount > this.coinBalance) {
					this.controller.messages.addInfo("貌似没那么多天币哦！");
					break;
				}
				if (amount <= 0) {
					this.controller.messages.addInfo("要想充值请到充值界面！");
					break;
				}
				requestExchange(amount);
				break;
			case 2:
				UiPainter.drawTitleWithBar(g, "天币兑换查询", 195);
				UiPainter.drawBottomBar((byte) 4, (byte) 1, g);
				if (this.stage != null) {
					this.stage.paint(g);
					// Sets the touch area that handleTouch tests with Input.inBounds: left and top
					// get the field's position, right and bottom get its width and height.
					Input.pressed = true;
					TextInputField localTextInputField = inputField(3);
					Input.leftBound = ((Widget) localTextInputField).posX;
					Input.topBound = ((Widget) localTextInputField).posY;
					Input.rightBound = ((Widget) localTextInputField).width;
					Input.bottomBound = ((Widget) localTextInputField).height;
				}
				break;
			}

		}
	}

	/**
	 * Builds a recharge form for payType, with lines as list options and title as header text.
	 */
	private void showRecharge(String payType, String[] lines, String title) {
		handleRecharge(payType, lines, title, this.controller.channelId, 0, null, 0);
	}

	/**
	 * Uses the same action codes as handleQuery. The ten listed channel ids use a card layout with
	 * three fields at elements 4 to 6 and send 603, 623 or 629. Every other id uses four fields at
	 * 5 to 8, the first an account, and sends 289. The SMS and mobile list forms match in both
	 * branches.
	 */
	private void handleRecharge(String payType, String[] lines, String title, int channelId, int key, Graphics g,
			int action) {
		switch (channelId) {
		case 61075:
		case 60976:
		case 61076:
		case 61104:
		case 60977:
		case 61105:
		case 61078:
		case 61153:
		case 61079:
		case 61154:
			switch (action) {
			case 0:
				if (this.stage != null)
					this.stage = null;
				this.stage = new Stage();
				this.stage.pendingDirection = 2;
				if (payType.equals("SMS")) {
					this.stage.load("/data/ui/sms_recharge.bin");
					inputField(1).mode = (byte) 0;
					textListBox(0).setText(title);
					textElement(2).text = "发送短信条数:";
					labelItem(3).text = "充值";
					this.stage.layout();
				} else if (payType.equals("CARD")) {
					// Card fields are card number at 4, password at 5 and amount at 6; element 7
					// is the submit label, which handleTouch also uses.
					this.stage.load("/data/ui/card_recharge_Channel.bin");
					textListBox(0).setText(title);

					textElement(1).text = "卡号:";
					textElement(2).text = "密码:";
					textElement(3).text = "面额:";
					labelItem(7).text = "充值";

					inputField(6).capacity = (byte) 3;

					this.stage.layout();
				} else if ((payType.equals("CMCC_NEW_PLT")) || (payType.equals("WAP"))) {
					this.stage.load("/data/ui/NewMobile_recharge.bin");
					this.stage.layout();
					labelItem(2).text = "充值";
					textListBox(0).setText(title);
					listBox(1).setLines(lines, null);
				}

				// A newly built form always starts with no dialog.
				this.dialogState = 0;
				break;
			case 1:
				if (this.stage == null) {
					// Without a stage, any key leaves for screen 10.
					this.controller.clientContext.setScreen((short) 10, true);
					return;
				}
				// Filled only for CARD, where slot b holds inputField(b + 4): card number,
				// password, amount. Every read of the slots is also guarded by CARD.
				TextInputField[] arrayOfTextInputField = new TextInputField[3];
				if (this.channel.equals("CARD")) {
					for (byte b = 0; b < arrayOfTextInputField.length; b = (byte) (b + 1))
						arrayOfTextInputField[b] = inputField(b + 4);
				}
				if (this.dialogState == 0) {
					this.stage.handleKey(key);
					// -6 is submit here, and it is also what handleTouch returns for the button.
					if (key == -6) {
						if (this.channel.equals("CARD")) {
							if (StringUtil.isEmpty(arrayOfTextInputField[0].text)) {
								this.controller.messages.addInfo("请输入卡号！");
							} else if (StringUtil.isEmpty(arrayOfTextInputField[1].text)) {
								this.controller.messages.addInfo("请输入充值卡密码！");
							} else if (StringUtil.isEmpty(arrayOfTextInputField[2].text)) {
								this.controller.messages.addInfo("请输入充值金额！");
							} else {
								// Picks the card recharge command by channel group: 603 for 60976,
								// 60977, 61153 and 61154; 623 for 61075, 61076, 61078 and 61079;
								// 629 for 61104 and 61105. -1 stops without sending.
								int command;
								switch (channelId)
								{
								case 60976:
								case 60977:
								case 61153:
								case 61154:
									command = 603;
									break;
								case 61075:
								case 61076:
								case 61078:
								case 61079:
									command = 623;
									break;
								case 61104:
								case 61105:
									command = 629;
									break;
								default:
									command = -1;
								}

								if (command == -1) {
									System.out.println("不发送充值消息");
									return;
								}
								String cardNo = arrayOfTextInputField[0].text;
								String password = arrayOfTextInputField[1].text;
								String amount = arrayOfTextInputField[2].text;
								// Payload order is the card type int, then the amount, card number
								// and password strings.
								this.controller.setWaiting(waitSending);
								this.controller.outputBuffer.reset();
								this.controller.outputBuffer.writeInt(this.cardTypeId);
								this.controller.outputBuffer.writeString(amount);
								this.controller.outputBuffer.writeString(cardNo);
								this.controller.outputBuffer.writeString(password);
								this.controller.connection.send(command, this.controller.outputBuffer.toByteArray());
							}
						} else if ((this.channel.equals("CMCC_NEW_PLT"))
								|| (this.channel.equals("WAP"))) {
							// Sends the index of the first checked option as a byte under 299.
							sendChannelPay(listBox(1).getCheckedIndices()[0]);
						} else {
							String countText;
							// A count that is empty or exactly "0" is refused before sending; any
							// other text goes to Integer.parseInt.
							if (StringUtil.isEmpty(countText = inputField(1).text)
									|| (countText.equals("0"))) {
								this.controller.messages.addInfo("请输入发送短信数目");
							} else {
								// sendSms returns 0 on success. A count below zero, such as "-3",
								// makes it return 2 without sending, which is shown as a failure;
								// the screen goes back to 3 either way.
								byte sent = sendSms(Integer.parseInt(countText));
								if (sent == 0)
									this.controller.messages.addInfo("短信已经发送,请查看回复短信进行后继操作");
								else
									this.controller.messages.addInfo("充值短信发送失败，请重新发送！");
								this.controller.clientContext.setScreen((short) 3, false);
							}
						}
					} else if (key == -7) {
						this.controller.clientContext.setScreen((short) 3, false);
					} else if (key == 35) {
						// '#' 键切换输入法
						if ((this.channel.equals("CARD"))
								&& (this.stage.currentId == 5)) {
							// Acts only when element 5 has focus, which maps to slot 0. It flips
							// that field's mode between 0 and 1 and switches the text editor to
							// numeric input for 0 and text input for 1.
							arrayOfTextInputField[(this.stage.currentId - 5)].mode = (byte) (1 - arrayOfTextInputField[(this.stage.currentId - 5)].mode);
							if (arrayOfTextInputField[(this.stage.currentId - 5)].mode == 0)
								ChatManager.getTextEditor().useNumericMode();
							else
								ChatManager.getTextEditor().useTextMode();
						}
					} else if ((key == -5) && (((Widget) this.stage
							.getElement(this.stage.currentId)).kind == 2)) {
						openInputForm(1);
					}
					// Clears focus after each key the form handles.
					if (this.stage != null)
						this.stage.clearFocus();
				} else if (this.dialogState == 1) {
					// Success dialog: -7, -5 or -6 closes it, returns to screen 3 and empties
					// every card field.
					if ((key == -7) || (key == -5) || (key == -6)) {
						this.dialogState = 0;
						this.controller.clientContext.setScreen((short) 3, false);
						if (this.channel.equals("CARD"))
							for (int b = 0; b < arrayOfTextInputField.length; b++) {
								arrayOfTextInputField[b].text = "";
								TextInputField.releaseInput();
							}
					}
				} else if ((this.dialogState == 2) && (key == -7)) {
					// In this branch a failure dialog closes only on -7; fields from slot 1 on are
					// emptied and slot 0 keeps its text.
					this.dialogState = 0;
					if (this.channel.equals("CARD"))
						for (int c = 1; c < arrayOfTextInputField.length; c++) {
							arrayOfTextInputField[c].text = "";
							TextInputField.releaseInput();
						}
				}
				break;
			case 2:
				UiPainter.drawTitleWithBar(g, "用户充值", 195);
				if (this.stage != null) {
					this.stage.paint(g);
					if (this.dialogState != 0)
						UiPainter.drawDialogByType(g, this.msg, (byte) 1);
				}
				break;
			}
			break;
		default:
			switch (action) {
			case 0:
				if (this.stage != null)
					this.stage = null;
				this.stage = new Stage();
				this.stage.pendingDirection = 2;
				if (payType.equals("SMS")) {
					this.stage.load("/data/ui/sms_recharge.bin");
					inputField(1).mode = (byte) 0;
					textListBox(0).setText(title);
					textElement(2).text = "发送短信条数:";
					labelItem(3).text = "充值";
					this.stage.layout();
				} else {
					if (payType.equals("CARD")) {
						// Card fields are account at 5, card number 6, password 7 and amount 8;
						// the submit label is 9, matching handleTouch. The account field is
						// prefilled from GameUiHelper.fieldValues[0].
						this.stage.load("/data/ui/card_recharge.bin");
						textListBox(0).setText(title);
						textElement(1).text = "帐号:";
						textElement(2).text = "卡号:";
						textElement(3).text = "密码:";
						textElement(4).text = "面额:";
						inputField(5).setTextAndNotify(GameUiHelper.fieldValues[0], true);
						labelItem(9).text = "充值";
						this.stage.layout();
					} else if ((payType.equals("CMCC_NEW_PLT"))
							|| (payType.equals("WAP"))) {
						this.stage.load("/data/ui/NewMobile_recharge.bin");
						this.stage.layout();
						labelItem(2).text = "充值";
						textListBox(0).setText(title);
						listBox(1).setLines(lines, null);

					}
				}
				this.dialogState = 0;
				break;
			case 1:
				if (this.stage == null) {
					this.controller.clientContext.setScreen((short) 10, true);
					return;
				}
				// Slot b holds inputField(b + 5); slot 0 is the account, which may be left empty.
				TextInputField[] arrayOfTextInputField = new TextInputField[4];
				if (this.channel.equals("CARD")) {
					for (byte b = 0; b < arrayOfTextInputField.length; b = (byte) (b + 1))
						arrayOfTextInputField[b] = inputField(b + 5);
				}
				if (this.dialogState == 0) {
					this.stage.handleKey(key);
					if (key == -6) {
						if (this.channel.equals("CARD")) {
							// Only card number, password and amount must be filled; an empty
							// account is handled when the payload is written.
							if (StringUtil.isEmpty(arrayOfTextInputField[1].text)) {
								this.controller.messages.addInfo("请输入卡号！");
							} else if (StringUtil.isEmpty(arrayOfTextInputField[2].text)) {
								this.controller.messages.addInfo("请输入充值卡密码！");
							} else if (StringUtil.isEmpty(arrayOfTextInputField[3].text)) {
								this.controller.messages.addInfo("请输入充值金额！");
							} else {
								String account = arrayOfTextInputField[0].text;
								String cardNo = arrayOfTextInputField[1].text;
								String password = arrayOfTextInputField[2].text;
								String amount = arrayOfTextInputField[3].text;
								this.controller.setWaiting(waitSending);
								this.controller.outputBuffer.reset();
								// 帐号为空时使用默认帐号
								if (account.equals(""))
									this.controller.outputBuffer.writeString(GameUiHelper.fieldValues[0]);
								else {
									this.controller.outputBuffer.writeString(account);
								}
								// Payload order is account, card number, password and amount
								// strings, then the card type int under 289; this order differs
								// from the channel card message.
								this.controller.outputBuffer.writeString(cardNo);
								this.controller.outputBuffer.writeString(password);
								this.controller.outputBuffer.writeString(amount);
								this.controller.outputBuffer.writeInt(this.cardTypeId);
								this.controller.connection.send(289, this.controller.outputBuffer.toByteArray());
							}
						} else if ((this.channel.equals("CMCC_NEW_PLT"))
								|| (this.channel.equals("WAP"))) {
							sendChannelPay(listBox(1).getCheckedIndices()[0]);
						} else {
							String countText;
							if (StringUtil.isEmpty(countText = inputField(1).text)
									|| (countText.equals("0"))) {
								this.controller.messages.addInfo("请输入发送短信数目");
							} else {
								byte sent = sendSms(Integer.parseInt(countText));
								if (sent == 0)
									this.controller.messages.addInfo("短信已经发送,请查看回复短信进行后继操作");
								else
									this.controller.messages.addInfo("充值短信发送失败，请重新发送！");
								this.controller.clientContext.setScreen((short) 3, false);
							}
						}
					} else if (key == -7) {
						this.controller.clientContext.setScreen((short) 3, false);
					} else if (key == 35) {
						// '#' 键切换输入法
						if ((this.channel.equals("CARD"))
								&& (this.stage.currentId == 5)) {
							arrayOfTextInputField[(this.stage.currentId - 5)].mode = (byte) (1 - arrayOfTextInputField[(this.stage.currentId - 5)].mode);
							if (arrayOfTextInputField[(this.stage.currentId - 5)].mode == 0)
								ChatManager.getTextEditor().useNumericMode();
							else
								ChatManager.getTextEditor().useTextMode();
						}
					} else if ((key == -5) && (((Widget) this.stage
							.getElement(this.stage.currentId)).kind == 2)) {
						openInputForm(1);
					}
					if (this.stage != null)
						this.stage.clearFocus();
				} else if (this.dialogState == 1) {
					if ((key == -7) || (key == -5) || (key == -6)) {
						this.dialogState = 0;
						this.controller.clientContext.setScreen((short) 3, false);
						if (this.channel.equals("CARD"))
							for (int b = 0; b < arrayOfTextInputField.length; b++) {
								arrayOfTextInputField[b].text = "";
								TextInputField.releaseInput();
							}
					}
				} else if ((this.dialogState == 2) && ((key == -7) || (key == -6))) {
					// Here -7 or -6 closes a failure dialog; slot 0, the account, keeps its text
					// while the other fields are emptied.
					this.dialogState = 0;
					if (this.channel.equals("CARD"))
						for (int b = 1; b < arrayOfTextInputField.length; b++) {
							arrayOfTextInputField[b].text = "";
							TextInputField.releaseInput();
						}
				}
				break;
			case 2:
				UiPainter.drawTitleWithBar(g, "用户充值", 195);
				if (this.stage != null) {
					this.stage.paint(g);
					if (this.dialogState != 0)
						UiPainter.drawDialogByType(g, this.msg, (byte) 1);
				}
				break;
			}
		}

	}

	/**
	 * Returns the SmsSender result when count is above 0; otherwise it returns 2 without sending
	 * anything.
	 */
	private byte sendSms(int count) {
		return count > 0 ? new SmsSender().sendText(this.smsNumber, this.smsContent, count) : (byte) 2;
	}

	/**
	 * Sends the channel name and the chosen option index under 299; onResponse case 299 handles
	 * the reply.
	 */
	private boolean sendChannelPay(byte b) {
		this.controller.setWaiting(waitSending);
		this.controller.outputBuffer.reset();
		this.controller.outputBuffer.writeString(this.channel);
		this.controller.outputBuffer.writeByte(b);
		return this.controller.connection.send(299, this.controller.outputBuffer.toByteArray());
	}

	/**
	 * These helpers cast stage.getElement to the expected widget type, so the stage must be built
	 * and the index must match the loaded layout, or the call throws.
	 */
	private TextListBox textListBox(int i) {
		return (TextListBox) this.stage.getElement((byte) i);
	}

	private LabelItem labelItem(int i) {
		return (LabelItem) this.stage.getElement((byte) i);
	}

	private TextElement textElement(int i) {
		return (TextElement) this.stage.getElement((byte) i);
	}

	public final TextInputField inputField(int i) {
		return (TextInputField) this.stage.getElement((byte) i);
	}

	// 列表控件固定位于下标 1
	private CheckList listBox(int i) {
		return (CheckList) this.stage.getElement((byte) 1);
	}

}
