/*
 * Builds a form that either takes a name for a new role (formMode 0) or takes an advanced password
 * to confirm deleting one, then acts on the owning RoleSelectScreen. The mode is kept in
 * isFreedman so that commandAction can choose the branch. Both branches return to the owner screen
 * after a successful confirm or on back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class NameInputForm extends Form implements CommandListener {
	public NameInputForm(RoleSelectScreen owner, String name, boolean boostState, byte formMode, String text) {
		super(text);
		this.parent = owner;
		// Command type 4 is OK and type 3 is CANCEL, each with priority 1.
		this.confirmCommand = new Command("确定", 4, 1);
		this.backCommand = new Command("返回", 3, 1);
		this.isFreedman = 0;
		if (formMode == 0) {//创角
			this.isBoostState = boostState;
			// Names are limited to 6 characters and passwords to 16; constraint 0 accepts any
			// text.
			this.nameField = new TextField("输入角色的名字:", name, 6, 0);
			super.append(this.nameField);
			super.addCommand(this.confirmCommand);
			super.addCommand(this.backCommand);
			super.setCommandListener(this);
		} else {//删除
			this.nameField = new TextField("输入高级密码:", "", 16, 0);
			super.append(new StringItem("", "删除角色需要您输入高级密码进行确认，角色删除后将无法寻回，请您慎重操作！"));
			super.append(this.nameField);
			super.addCommand(this.confirmCommand);
			super.addCommand(this.backCommand);
			super.setCommandListener(this);
		}
		this.isFreedman = formMode;
	}

	public final void commandAction(final Command command, Displayable displayable) {
		if (this.isFreedman == 0) {
			if (command == this.confirmCommand) {
				// Empty input shows an alert for 2000 ms and keeps the form open.
				if (StringUtil.isEmpty(this.nameField.getString())) {
					this.parent.showAlert("请输入角色的名字！", 2000);
					return;
				}
				// With isBoostState set, the role is created at once and the owner switches mode.
				// Otherwise the name is only stored on the owner for a later step.
				if (this.isBoostState) {
					this.parent.game.createRole(this.nameField.getString(), this.parent.getSelectedRole().index);
					this.parent.setMode((byte) 9, (byte) 7);
				} else {
					this.parent.roleName = this.nameField.getString();
				}
				this.parent.returnToScreen();
				return;
			} else if (command == this.backCommand) {
				this.parent.returnToScreen();
				return;
			}
		} else {
			if (command == this.confirmCommand) {
				if (StringUtil.isEmpty(this.nameField.getString())) {
					this.parent.showAlert("请输入高级密码！", 2000);
					return;
				}
				RoleSelectScreen.applyRequest(this.parent, this.parent.roleIdToDelete, this.nameField.getString());
				this.parent.uiState = 0;
				this.parent.returnToScreen();
				return;
			} else if (command == this.backCommand) {
				this.parent.returnToScreen();
				return;
			}
		}
	}
	
	private final RoleSelectScreen parent;
	private Command confirmCommand;
	private Command backCommand;
	private TextField nameField;
	private boolean isBoostState;
	private byte isFreedman;
}
