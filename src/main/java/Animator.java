import javax.microedition.lcdui.Graphics;

/**
 * Runs a two-level menu: state 0 shows the top-level names, state 1 shows the sub-options of
 * currentTrack. commandType chooses how a selection is applied.
 */
public final class Animator
{
	public final void reset()
	{
		this.player =
			new MenuList(this.names);
	}
	public Animator() { }
	private GameApp owner;
	int index;
	int count;
	public final void attach(ClientContext client)
	{
		this.host = client;
		this.owner = client.game;
	}
	public final void update(int npcKey)
	{
		// Set only on terminal choices. All menu data is then dropped, so attach and fresh data
		// are needed before the next update.
		boolean cleanup;
		
		cleanup = false;
		
		// Always handle input
		this.player.handleKey(npcKey);
		
		// Check which state we're in
		if (this.state == 0)
		{
			// Check if we've got a selection yet
			this.currentTrack =
				this.player.takePendingCommand();
			// -1 means no selection yet and -2 means the back or cancel option.
			if (this.currentTrack != -1)
			{
				// Check if the selected option is a special case option
				if (this.currentTrack == -2)
				{
					if (this.commandType == 3)
					{
						// Quick check to ensure we're not querying beyond
						// the limits of this array
						int ind = this.player.selected;
						// The index is clamped so that a back entry past the last flag entry uses
						// the final flags.
						if (this.player.selected >= this.stepFlags.length)
						{
							ind = this.stepFlags.length - 1;
						}
						
						// Clear the redraw flag
						if (((this.stepFlags[ind] >> 5) & 1) == 1)
						{
							this.owner.dialogShown = false;
						}
						
						// Apply the option's command
						if ((this.stepFlags[ind] >> 3 & 1) == 1)
						{
							this.owner.applyCommand(false, this.codes[ind],
									(byte) (this.stepFlags[ind] >> 1 & 1));
						}
					}
					else
					{
						// Send a command depending on the previous action
						if (this.owner.lastAction == 2)
						{
							this.host.setScreen((short) 11, false);
						}
						else
						{
							this.host.setScreen((short) 18, true);
						}
						this.owner.lastAction = 2;
					}
					cleanup = true;
				}
				else
				{
					// Check if the selected option is a final choice, or will turn into
					// another menu
					if (this.flags[currentTrack] == -1)
					{
						// Code -100 closes the menu along the cancel path instead of applying a
						// value.
						if (this.codes[currentTrack] != -100)
						{
							if (this.commandType == 0)
							{
								this.owner.applyChoice(this.codes[currentTrack], (byte) 0);
								this.host.actionText = this.names[currentTrack];
							}
							else if (this.commandType == 1)
							{
								this.owner.applyOption(this.codes[currentTrack], (byte) 0);
								this.host.actionLabel = this.names[currentTrack];
								this.host.actionValue = this.codes[currentTrack];
							}
							else if (this.commandType == 2)
							{
								this.owner.menuCommand = this.codes[currentTrack];
								switch (this.owner.menuCommand)
								{
									case 1:
									case 0:
										this.owner.openMenu(this.owner.menuCommand, (byte)-1);
										break;
									case 2:
										this.owner.clientContext.openInputForm(30, false, null, 0);
										break;
									case 4:
										this.owner.closeMenu();
										break;
									case 5:
										this.host.game.openMenuScreen();
										break;
									case 6:
										this.owner.clientContext.select((byte) -1);
										break;
								}
							}
							else if (this.commandType == 3)
							{
								if (((this.stepFlags[currentTrack] >> 4) & 1) == 1)
								{
									this.owner.dialogShown = false;
								}
								if ((this.stepFlags[currentTrack] >> 2 & 1) == 1)
								{
									this.owner.applyCommand(true, codes[currentTrack],
											(byte) (stepFlags[currentTrack] & 1));
								}
							}
							else if (this.commandType == 3)
							{
								if (((this.stepFlags[currentTrack] >> 4) & 1) == 1)
								{
									this.owner.dialogShown = false;
								}
								if ((this.stepFlags[currentTrack] >> 2 & 1) == 1)
								{
									this.owner.applyCommand(true, codes[currentTrack],
											(byte) (stepFlags[currentTrack] & 1));
								}
							}
						}
						else
						{
							if (this.commandType == 3)
							{
								if (((this.stepFlags[currentTrack] >> 5) & 1) == 1)
								{
									this.owner.dialogShown = false;
								}
								if ((this.stepFlags[currentTrack] >> 3 & 1) == 1)
								{
									this.owner.applyCommand(false, codes[currentTrack],
											(byte) (stepFlags[currentTrack] >> 1 & 1));
								}
							}
							else
							{
								this.host.setScreen((short) 11, false);
							}
							cleanup = true;
						}
					}
					else
					{
						// Migrate to another menu
						this.player.release();
						this.player = null;
						// The old list is released first so only one MenuList is live at a time.
						this.player =
							new MenuList(this.nameTable[this.currentTrack]);
						this.state = 1;
						this.currentSub = 0;
					}
				}
			}
		}
		else if (this.state == 1)
		{
			this.currentSub =
				this.player.takePendingCommand();
			if (this.currentSub != -1)
			{
				// Check if the selected option is a return option
				if (this.currentSub == -2)
				{
					// Revert to parent menu
					this.player.release();
					this.player = null;
					this.player =
						new MenuList(this.names);
					// The parent's selection is restored so the cursor returns to the option that
					// was opened.
					this.player.selected = this.currentTrack;
					this.state = 0;
				}
				else if (this.commandType == 0)
				{
					this.owner.applyChoice(this.values[currentTrack][currentSub], (byte) 0);
					this.host.actionText = this.nameTable[currentTrack][currentSub];
				}
				else if (this.commandType == 1)
				{
					this.owner.applyOption(this.values[currentTrack][currentSub], (byte) 0);
					this.host.actionLabel = this.nameTable[currentTrack][currentSub];
					this.host.actionValue = this.values[currentTrack][currentSub];
				}
				else if (this.commandType == 2)
				{
					// No action for this command type
				}
				else if (this.commandType == 3)
				{
					if (((this.flagTable[currentTrack][currentSub] >> 4) & 1) == 1)
					{
						this.owner.dialogShown = false;
					}
					if ((this.flagTable[currentTrack][currentSub] >> 2 & 1) == 1)
					{
						this.owner.applyCommand(true, this.values[currentTrack][currentSub],
								(byte) (this.flagTable[currentTrack][currentSub] & 1));
					}
				}
			}
		}
		
		// Determine if we should clean up
		if (cleanup)
		{
			// Release the menu and its data
			if (this.player != null)
			{
				this.player.release();
				this.player = null;
			}
			this.names = null;
			this.nameTable = null;
			this.flags = null;
			this.codes = null;
			this.values = null;
			this.valueNames = null;
			this.stepFlags = null;
			this.flagTable = null;
			this.extraFlags = null;
		}
		else
		{
			// Clear input
			if (this.player != null)
			{
				// The pending command is cleared so the same selection is not handled again on the
				// next update.
				this.player.clearPendingCommand();
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		if (this.player != null)
		{
			this.player.paint(g);
		}
	}

	public String names[];			// Labels of the top-level options
	public String nameTable[][];	// Labels of the sub-options of each option
	public byte flags[];			// -1 marks an option without a sub-menu
	public byte codes[];			// Value of each top-level option; -100 closes the menu
	public int values[][];			// Value of each sub-option
	public String valueNames[][];
	public byte stepFlags[];		// Flag bits of each top-level option
	public byte flagTable[][];		// Flag bits of each sub-option
	public int tick = 0;
	byte extraFlags[];
	public byte currentTrack;		// Selected top-level option
	public byte currentSub;	// Selected sub-option
	private byte state;
	public byte commandType = 0;
	MenuList player;
	private ClientContext host;
}
