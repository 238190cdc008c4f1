/*
 * Runs the pre-game front end. The constructor picks the first screen and starts a thread whose
 * run loop works about every 100 ms: it turns touch input into key codes, dispatches the pending
 * key by screenState, then repaints that screen off-screen and flushes it. Key callbacks only
 * store a code in volatile fields, which the loop consumes once per frame. setScreen switches
 * state and runs entry steps, and loadServers, connectTo and releaseResources handle server choice
 * and shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 主画布模块
 * 继承 GameCanvas，是游戏的核心画布类。
 * 实现 Runnable 接口作为游戏主循环线程（run方法）。
 * 管理整个游戏流程的状态机。
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    private Graphics graphics;
    /**
     * Selects both key dispatch and painting in run; subState keeps the second setScreen argument,
     * which screens 9 and 11 consult.
     */
    private byte screenState = 16;
    private byte subState = -8;
    private Stage stage = null;
    private String message = "";
    private byte frameCounter = 0;
    private volatile boolean running = true;
    public static boolean paintEnabled = true;
    private byte fadeTimer = 0;
    /**
     * -1000 means no pending key: key callbacks and the touch path store a code, and run clears it
     * after each handled frame.
     */
    private volatile int keyCode = -1000;
    private LoginController menuHandler = null;
    private byte tick = 40;
    private volatile boolean keyHeld = false;
    /**
     * Per-server rows: column 0 is parsed as sortMode, 1 becomes searchText, 2 is the socket host,
     * and a non-empty column 5 is a notice that blocks connecting.
     */
    private String[][] serverEntries = null;
    private int selectedIndex = -1;
    /**
     * 1 while a server notice is painted on screen 6; painting sets it back to 0 after 12 frames.
     */
    private int pendingState = -1;
    private boolean hidden = false;
    private ChoiceScreen popup;
    /**
     * Counts painted frames on screen 22, and on screen 9 with subState 6; the second such frame
     * calls releaseResources.
     */
    private int retryCount = 0;
    public static boolean active = true;
    private byte animTick = 0;
	protected MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
		graphics = super.getGraphics();
		UiImages.getInstance().setGraphics(graphics);
		menuHandler = new LoginController(this);
		active = true;
		
		// With the timer flag set the menu screen opens and shows the login menu, unless the
		// dialog flag is set, in which case that flag and isBusy are cleared instead.
		if (GameUiHelper.isTimerRunning) {
			setScreen((byte) -8, (byte) -9);
			if (!GameUiHelper.isDialogOpen) {
				menuHandler.show();
			} else {
				GameUiHelper.isBusy = false;
				GameUiHelper.isDialogOpen = false;
			}
		} else if (ChatManager.hasPendingChat()) {
			setScreen((byte) -8, (byte) 11);
			ChatManager.setPendingChat(false);
		} else setScreen((byte) 16, (byte) 16);
		// The thread starts only after the first screen is chosen, because run reads screenState
		// and menuHandler from its first frame.
		new Thread(this).start();
	}	
	
	public final void keyPressed(int keycode) {
		keyCode = keycode;
		keyHeld = true;
	}

	public final void keyReleased(int keycode) {
		// A release is recorded only when no key is pending, so it cannot overwrite an unconsumed
		// press. Its keyHeld false makes dispatch skip it unless the touch path marks a key held.
		if (keyCode == -1000) {
			keyCode = keycode;
			keyHeld = false;
		}
	}

	protected final void pointerPressed(int x,int y)
	{	
		Input.pressX = x;
		Input.pressY = y;		
		Input.dragging = false;
	}
	
	protected final void pointerReleased(int x,int y)
	{
		Input.pointerX = x;
		Input.pointerY = y;
		Input.reset();
		Input.dragging = true;
	}
	
	protected final void pointerDragged(int x,int y)
	{
	}
	
	/**
	 * Entry steps run after the state is stored, so a nested setScreen wins: entering 6 with
	 * isMenuOpen set calls connectTo(0), which moves on to 22 when server 0 has no notice.
	 */
	public final void setScreen(byte page, byte action) {

		screenState = page;
		subState = action;
		UiPainter.loadProgress = 0;
		switch (page) {
		case -8:
			menuHandler.hide();
			break;
		case 6:
			if (GameUiHelper.isMenuOpen) {
				GameUiHelper.isMenuOpen = false;
				connectTo(0);
			}
			if (GameUiHelper.isLoggedIn) {
				releaseResources();
			}
			break;
		case 9:
			frameCounter = 0;
			if (subState == -9) {
				menuHandler.show();
			}
			break;
		case 13:
			break;
		case 14:
			popup = new ChoiceScreen(null, GameUiHelper.welcomeText, 14202742, null,  (byte) 2);
			break;
		case 22:
			retryCount = 0; 
			break;			
		}
	}

	private void connectTo(int index) {
		// Needs serverEntries loaded and index in range; a notice only arms pendingState for
		// screen 6 to paint.
		if (!serverEntries[index][5].equals("")) { // 有提示文字时不登录，只显示提示
			selectedIndex = index;
			pendingState = 1;
		} else { // 登陆游戏服务器
			GameUiHelper.sortMode = (byte) Integer.parseInt(serverEntries[index][0]);
			GameUiHelper.searchText = serverEntries[index][1];
			ConnectionConfig.url = "socket://" + serverEntries[index][2];
 			setScreen((byte) 22, (byte) 6);// 状态切入
			if (stage != null) {
				stage.update();
				stage = null;
			}
		} 
	}
	
	public final void loadServers(String[][] sysId, String[][] nodeSnapshot) {
		// A null snapshot returns before anything changes, keeping the previous entries and table.
		if (nodeSnapshot == null) {
			return;
		}
		serverEntries = sysId;
		if (stage != null) {
			stage.update();
		}
		stage = null;
		stage = new Stage();
		stage.load("/data/ui/commList2.bin");
		MenuTable widget = (MenuTable) stage.getElement((byte) 0);
		stage.layout();
		widget.width = 400;
		widget.height = 250;
		// The shift binds after the subtraction, so a 480-pixel screen gives posX 40; posY centres
		// the 250 pixels within the stage height.
		widget.posX = (short) (GameUiHelper.screenWidth - widget.width >> 1);
		widget.posY = (short) ((((Widget) stage).height - widget.height) / 2);
		widget.setTitle(new String[] { "服务器", "角色" });
		
		for (int row = 0; row < nodeSnapshot.length; row++) { // 数据填充表格
			ListCell[] cellIds = new ListCell[widget.getColumnCount()];
			for (int col = 0; col < widget.getColumnCount(); col++) {
				if (col == 0) { // 服务器名后附第三列
					cellIds[col] = new ListCell(widget);
					// A row of A, x, 3 displays as A(3).
					cellIds[col].setup(null, new int[] {GameUiHelper.colorGray},new String[] { nodeSnapshot[row][col] + "(" + nodeSnapshot[row][2] + ")" }, null, -1, -1, null, col != 0);
				} else {
					cellIds[col] = new ListCell(widget);
					cellIds[col].setup(null,new int[] {GameUiHelper.colorGray},new String[] { nodeSnapshot[row][col]},null, -1, -1, null, col != 0);
				}
			}
			widget.addRow(cellIds);
		}
		stage.handleKey(widget.anchor);
		stage.pendingDirection = 2;
	}
	
	public final void run() {
		while (running) {
			if (frameCounter == 79) {
				frameCounter = 0;
			} else
				frameCounter++;
			long startTime = ImageLoader.now();
 
			if (tick <= 120) {
				tick++;
			} else
				tick = 0;
			
			// While tick() returns true, input handling is skipped and the pending key is kept for
			// a later frame; painting still happens.
			if(!menuHandler.tick()){
						
				if (Input.hasTouch()) 
				{
						// A tap tests the on-screen buttons first. If that yields nothing, a long
						// press tests slots, otherwise the stage focus is used, and then the
						// current screen adds its own fallbacks.
						if (Input.tapped)
						{
							keyCode = Input.hitTestButtons();
						}
						
						if (keyCode == -1000)
						{
							if (Input.longPressed)
							{
								keyCode = Input.hitTestSlots();
							}
							else if (stage != null)
								keyCode = stage.updateFocus();// 更新焦点区域到指定行列
							switch (screenState) {
							case -8:
								if (keyCode == -1000)
									keyCode = menuHandler.getState();
								break;
							case 6: {
								if (Input.hitTestLeft())  
								{
									keyCode = -1;
								}
								else 
								if (Input.hitTestRight()) 
								{ 
									keyCode = -2;
								}
							}
								break;
							case 16: 
								if (Input.containsArea(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight)) {
									ResourceCache.loadUserInfo(); 
									GameUiHelper.currentState = 2;
									LoginController.selectServer(); 
									setScreen((byte) -8, (byte) 16);
								}
								break;
							}
						}
	 
						if(Input.tapped&&keyCode==-1000)
						{
							keyCode = Input.hitTestButtons();
						}
			 
						// Marking a touch-derived code as held lets it pass the dispatch check
						// below like a pressed key.
						if(keyCode!=-1000)keyHeld=true;
				}
			
				// Dispatch needs a pending code, a held key and isBusy false; the stage sees the
				// key before the screen's own handling.
				if (keyCode != -1000 && keyHeld && !GameUiHelper.isBusy) {
		 
					if (stage != null)
						stage.handleKey(keyCode);
					switch (screenState) { 
					case -8:
						menuHandler.onKey(keyCode);
						break;
					case 6: {
						if (stage.focusDirection != -1) {
							selectedIndex = ((MenuTable) stage.focusedElement()).getSelectedRowIndex();
							// -6 or -5 connects to the highlighted row; -7 drops the table and
							// returns to screen -8.
							if (keyCode == -6 || keyCode == -5) {
								connectTo(selectedIndex);
								break;
							}
						}
						if (keyCode == -7) {
							if (stage != null) {
								stage.update();
								stage = null;
							}
							setScreen((byte) -8, (byte) 6);
						}
					}
						break;
					case 9: 
						// Once loading has finished, a key re-enters screen 9 with subState 6,
						// which starts the release countdown in painting.
						if (UiPainter.loadProgress >= UiPainter.loadTotal) {
							setScreen((byte) 9, (byte) 6);
						}
						break;
					case 11: 
					{
						switch (keyCode) {
						case -6:
						case -5:
							if (subState == 7) {
								setScreen((byte) 7, (byte) 11);
							} else if (subState == 8) {
								setScreen((byte) 8, (byte) 11);
							}
							break;
			
						case -7:
							if (subState == 7) {
								setScreen(subState, (byte) 11);
							} else if (subState == 8) {
								setScreen((byte) 8, (byte) 11);
							}
							break;
						}
					}
						break;
					case 13:
					{
						switch (keyCode) {
						case -6:
						case -5:
							setScreen((byte) 14, (byte) 13);
							break;
							
						case -7: 
							setScreen((byte) -8, (byte) 13);
							break;
						}
					}
						break;
					case 14:
					{
						switch (keyCode) {
						case -6:
						case -5:
							UiPainter.openPlatformUrl(GameMIDlet.getInstance(), GameUiHelper.serverUrl);
							break; 
			
						case -7:
							running = false;
							ChatManager.getInstance().shutdown();
							break;
			
						default:
							popup.handleKey(keyCode);
							break;
						}
					}
						break;
					case 16: 
						if (keyCode != -1000) {
							ResourceCache.loadUserInfo(); 
							GameUiHelper.currentState = 2;
							LoginController.selectServer(); 
							setScreen((byte) -8, (byte) 16);
						}
						break;
					default:
						break;
					}
				}
				Input.resetAll();  
				keyCode = -1000;
				
			}
			 
			 
			if (running && paintEnabled) {
				graphics.setFont(GameUiHelper.smallFont);
				graphics.setColor(0x2F2C39);
				graphics.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);

				switch (screenState) {
				case -8:
					menuHandler.paint(graphics); 
					break;
				case 6: {
					if (GameUiHelper.gameImage != null)
					graphics.drawImage(GameUiHelper.gameImage, GameUiHelper.centerX,
								(GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight()) >>
								1,0x11);
				
					UiPainter.drawTitleBar("选择服务器", graphics);
					UiPainter.drawBottomButtons( (byte)0, (byte)1, graphics);
					if (stage != null) {
						stage.paint(graphics);
					}
					// animTick rises before the check, so the notice stays for frames 1 to 12
					// (about 1.2 s), and the next frame clears pendingState.
					if (pendingState == 1) {
						String notice = serverEntries[selectedIndex][5];
						animTick++;
						if (animTick < 0xD) {
							UiPainter.drawMessage(graphics, notice);
						} else {
							animTick = 0;
							if (screenState == 6)
								pendingState = 0;
						}
					} 
					UiPainter.drawNavArrows(graphics);
				}
					break;
				case 9: {
					UiPainter.drawLoadingScreen(graphics);
					
					if (subState == 6) {
						if (retryCount < 2) {
							retryCount++;
							if (retryCount == 2)
								releaseResources();
						}
					}
					
					if (UiPainter.loadProgress >= UiPainter.loadTotal) 
					{
						UiPainter.drawDialogByType(graphics,"网络状况不好，请您尝试修复网络或稍后再试。",(byte)0);
					}
				}
					break;
					
				case 11:
					UiPainter.drawDialogByType(graphics, message, (byte) 3);
					break;
				case 13: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
					String question = "确认退出？";
					UiPainter.drawText(question, GameUiHelper.centerX - (GameUiHelper.smallFont.stringWidth(question) >> 1), GameUiHelper.centerY - GameUiHelper.smallFont.stringWidth("确"),
							GameUiHelper.topLeft, -1, 0xffffff, graphics);
					UiPainter.drawBottomLabels("是", "否", graphics);
				}
					break;
				case 14:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
					graphics.setColor(0xffffff);
					UiPainter.drawBottomLabels("确认", "退出", graphics);
					popup.paint(graphics);
					break;
				
				case 22:
					UiPainter.queueFillBoxStatic(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
					UiPainter.drawMessage3(graphics, "连接中，请稍候...", null, null);
					if (retryCount < 2) {
						retryCount++;
						if (retryCount == 2)
							releaseResources();
					}
						
					break;
							
				case 16:
					graphics.drawImage(GameUiHelper.gameImage, GameUiHelper.centerX,
						(GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight()) >>
						1,0x11);
										
					graphics.drawImage(GameUiHelper.menuLogoImage, GameUiHelper.centerX,
						(GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight() + 20) >>
						1,0x11);
					graphics.drawImage(GameUiHelper.noMoneyImage, GameUiHelper.screenWidth, 0,
						Graphics.TOP | Graphics.RIGHT);
					graphics.setColor(0);
					menuHandler.paintOverlay(graphics);

					// 提示文字闪烁
					if (frameCounter % 15 < 10) {
						// Drawn on 10 of every 15 frames: roughly 1 s visible, 0.5 s hidden.
						UiPainter.drawOutlinedText(graphics, "点击任意地方进入游戏",
								GameUiHelper.centerX,
								GameUiHelper.screenHeight - 3 * GameUiHelper.cellWidth,
								GameUiHelper.topCenter, 0, 0xFFF600, 1);
					}
					break;
				}

				// 画布绘制
				this.flushGraphics();

			}
			if (fadeTimer > 0) {
				fadeTimer--;
				if (fadeTimer == 0) {
					paintEnabled = true;
				}
			}
			// Each frame lasts at least 100 ms: 30 ms of work waits 70 ms on this monitor, while a
			// slower frame only yields.
			long elapsed = ImageLoader.now() - startTime;
			try {
				if (elapsed < 100) {
					synchronized (this) {
						this.wait(100 - elapsed);
					}
				} else {
					Thread.yield();
				}
			} catch (InterruptedException ex) {
			}
		}
	}

	public final void show() {
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this);
	}

	/**
	 * Stops the session and clears running and active, then drops images, server entries and chat
	 * data; the loop exits at the end of the current frame.
	 */
	private void releaseResources() {
		LoginController.getSession().stop();
		running = false;
		active = false;
		 
		UiPainter.loadingImage = null;
		ChatManager.getInstance().pending = null;
		serverEntries = null;
		menuHandler.dispose();
		ResourceCache.triggerGc();
		GameUiHelper.releaseLogoImages();
		ChatManager.getInstance().clear();
	}
	
	protected final void hideNotify() {  
		// Music is paused only on screen -8 while AppState.foreground is set; hidden records this,
		// so showNotify resumes only what this canvas paused.
		if (AppState.foreground&&screenState== -8) {
			GameUiHelper.mainPanel.pause();
			hidden = true;
		}
	}
	
	protected final void showNotify() {		
		if (AppState.foreground&&screenState== -8&&hidden) {
			GameUiHelper.mainPanel.play("/mid/0.mid");
			hidden = false;
		}
	}
	
	
}
