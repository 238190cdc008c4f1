/*
 * Keeps the effect slots of one action sequence, read from a PacketBuffer, with a step index and a
 * list of target Actors. readFrom fills up to five slot groups, and `kind` decides which groups
 * are read and in what order. getSlot picks a slot from a group: groups 1 to 3 use the current
 * step index. drawSlots and drawFiltered use those slots to move the widget and to spawn effects
 * on it and its targets. advanceAndCheck moves to the next step and reports whether any stepped
 * group still has a slot there, while reset rewinds the step and clears the targets.
 */
import java.util.Vector;

public final class ActionSlots {
    /**
     * Chooses the wire layout in readFrom and, when it is 0, lets drawFiltered consult the UI
     * toggle.
     */
    private byte kind;
    /**
     * Step position shared by getSlot for groups 1 to 3; reset sets it to 0 and advanceAndCheck
     * adds one.
     */
    private byte index;

    /**
     * drawFiltered's visibility whenever it does not use the UI toggle.
     */
    boolean dirty = false;

    /**
     * Holds Actor elements; element 0 gets the bonus effect and decides early termination in
     * advanceAndCheck.
     */
    public Vector targets = new Vector();
    /**
     * Set true here, and advanceAndCheck turns it back to true before returning, so it is true
     * between calls.
     */
    private boolean pending;
    private SlotInfo[] subSlots;
    private SlotInfo[] extraSlots;
    private SlotInfo[] bonusSlots;
    private SlotInfo[] mainSlots;
    private SlotInfo[] fallbackSlots;


    /**
     * All groups start null, so getSlot returns null for every type until readFrom succeeds.
     */
    public ActionSlots(byte kind) {
        this.pending = true;
        mainSlots = null;
        subSlots = null;
        extraSlots = null;
        bonusSlots = null;
        fallbackSlots = null;
        this.kind = kind;
    }

    /**
     * 根据槽位类型返回当前索引的槽位
     * @param type 槽位类型 0..4
     */
    public final SlotInfo getSlot(byte type) {
        // Types 0 and 4 ignore the index and take element 0, which exists because readSlots never
        // returns an empty array. Types 1 to 3 are bounds-checked against the index: with subSlots
        // of length 2 and index 2, type 1 yields null. Any other type yields null.
        SlotInfo slot = null;
        if (type == 0) {
            if (this.mainSlots != null) {
                slot = this.mainSlots[0];
            }
        } else if (type == 1) {
            if (this.subSlots != null && this.index < this.subSlots.length) {
                slot = this.subSlots[this.index];
            }
        } else if (type == 2) {
            if (this.extraSlots != null && this.index < this.extraSlots.length) {
                slot = this.extraSlots[this.index];
            }
        } else if (type == 3) {
            if (this.bonusSlots != null && this.index < this.bonusSlots.length) {
                slot = this.bonusSlots[this.index];
            }
        } else if (type == 4 && this.fallbackSlots != null) {
            slot = this.fallbackSlots[0];
        }
        return slot;
    }

    /**
     * 根据kind读取
     * @param buffer
     */
    public final void readFrom(PacketBuffer buffer) {
        // Kind 0: one byte is skipped, then five groups follow in the order main, sub, extra,
        // bonus, fallback.
        if (this.kind == 0) {
            buffer.readByte();
            // 0 -> mainSlots
            this.mainSlots = readSlots(buffer);
            // 1 -> subSlots
            this.subSlots = readSlots(buffer);
            // 2 -> extraSlots
            this.extraSlots = readSlots(buffer);
            // 3 -> bonusSlots
            this.bonusSlots = readSlots(buffer);
            // 4 -> fallbackSlots
            this.fallbackSlots = readSlots(buffer);
        } else if (this.kind == 1) {
            // Kind 1 has bonus before extra on the wire, leaves main and fallback untouched, and
            // any other kind reads nothing.
            this.subSlots = readSlots(buffer);
            this.bonusSlots = readSlots(buffer);
            this.extraSlots = readSlots(buffer);
        }

    }

    /**
     * 读取一组槽位
     * @param buffer
     */
    private static SlotInfo[] readSlots(PacketBuffer buffer) {
        SlotInfo[] slots = null;


        byte count;
        // The count is a signed byte, so zero, or a byte above 127 that reads as negative, gives
        // null rather than an empty array.
        if ((count = buffer.readByte()) > 0) {     // 1. 为0表示不存在此槽位
            slots = new SlotInfo[count];
            for(byte idx = 0; idx < count; ++idx) {
                slots[idx] = new SlotInfo();
                // Each SlotInfo consumes its own bytes from the shared buffer, so the groups must
                // be read in wire order.
                slots[idx].readFrom(buffer);
            }
        }

        return slots;
    }


    /**
     * 按当前槽位布置目标控件
     * @param widget
     */
    public final void drawSlots(Actor widget) {
        SlotInfo slot;
        // 1. 针对subSlots的绘制
        if ((slot = this.getSlot((byte) 1)) != null) {
            // The caster plays action 5 (the cast) and stands at x = the slot's type on its own
            // line.
            widget.moveStep((byte) 5, widget.direction);
            widget.placeAt(slot.type, widget.health, false);
        }

        // The size is read once and reused for both the extra and the bonus effects.
        int size = this.targets.size();
        slot = this.getSlot((byte) 2);
        if (slot != null) {
            // With two or more targets the loop starts at 1, so element 0 gets the extra effect
            // only when it is the sole target; with three targets, only elements 1 and 2 get it.
            if (size > 1) {
                for(byte target = 1; target < size; ++target) {
                    ((Actor)this.targets.elementAt(target)).spawnEffect(slot.id, slot.value, effectOffset(widget, (byte) 1), 0, 0);
                }
            } else if (this.targets.size() > 0 && (Actor)this.targets.elementAt(0) != null) {
                ((Actor)this.targets.elementAt(0)).spawnEffect(slot.id, slot.value, effectOffset(widget, (byte) 1), 0, 0);
            }
        }

        SlotInfo bonus;
        // The bonus effect goes to element 0 only, whatever the number of targets.
        if ((bonus = this.getSlot((byte)3)) != null && size > 0 && (Actor)this.targets.elementAt(0) != null) {
            ((Actor)this.targets.elementAt(0)).spawnEffect(bonus.id, bonus.value, effectOffset(widget, (byte) 1), 0, 0);
        }

    }

    public final void drawFiltered(Actor widget, byte mask, boolean visible) {
        // The toggle is used only when `visible` is true and kind is 0; every other case,
        // including kind 0 with `visible` false, falls back to `dirty`.
        if (visible && this.kind == 0) {
            visible = GameUiHelper.isToggleOn((byte)2, (byte)5);
        } else {
            visible = this.dirty;
        }

        if (visible) {
            SlotInfo slot;
            // Mask bit 2 plays the sub slot on the widget itself, skipped when its id is -1; bit 1
            // enables the target effects. Mask 6 enables both, and mask 4 only the first.
            if ((mask >> 2 & 1) != 0 && (slot = this.getSlot((byte)1)) != null && slot.id != -1) {
                widget.spawnEffect(slot.id, slot.value, effectOffset(widget, (byte) 0), 0, 0);
            }

            int size = this.targets.size();
            if ((mask >> 1 & 1) != 0) {
                if ((slot = this.getSlot((byte)2)) != null) {
                    if (size > 1) {
                        // Unlike drawSlots, this loop starts at 0, so every target, element 0
                        // included, gets the extra effect.
                        for(byte target = 0; target < size; ++target) {
                            ((Actor)this.targets.elementAt(target)).spawnEffect(slot.id, slot.value, effectOffset(widget, (byte) 1), 0, 0);
                        }
                    } else if (this.targets.size() > 0 && (Actor)this.targets.elementAt(0) != null) {
                        ((Actor)this.targets.elementAt(0)).spawnEffect(slot.id, slot.value, effectOffset(widget, (byte) 1), 0, 0);
                    }
                }

                SlotInfo bonus;
                if ((bonus = this.getSlot((byte)3)) != null && size > 0 && (Actor)this.targets.elementAt(0) != null) {
                    ((Actor)this.targets.elementAt(0)).spawnEffect(bonus.id, bonus.value, effectOffset(widget, (byte) 1), 0, 0);
                }
            }

        }
    }

    /**
     * Where an effect plays, above the feet: part 0 on the caster itself (at its feet), part 1 on
     * its targets (mid-body: half the caster's label height).
     */
    private static int effectOffset(Actor widget, byte part) {
        return part == 0 ? 0 : widget.labelOffset / 2;
    }

    /**
     * Call before replaying a sequence so that getSlot reads step 0 again.
     */
    public final void reset() {
        this.index = 0;
        this.targets.removeAllElements();
    }

    public final boolean advanceAndCheck() {
        // The index moves before the checks: with subSlots of length 3 and the other groups null,
        // successive calls return true, true, false.
        ++this.index;
        this.pending = false;
        if (this.subSlots != null && this.index < this.subSlots.length) {
            this.pending = true;
        }

        if (this.extraSlots != null && this.index < this.extraSlots.length) {
            this.pending = true;
        }

        if (this.bonusSlots != null && this.index < this.bonusSlots.length) {
            this.pending = true;
        }

        // A first target that is an NPC (mode 2), or that is no longer in the scene (not paused),
        // ends the sequence at once.
        Actor first;
        // A qualifying element 0 forces a false result even when slots remain.
        if (this.targets.size() > 0 &&
            (first = (Actor)this.targets.elementAt(0)) != null &&
            (first.mode == 2 || !first.paused )) {

            this.pending = false;
        }

        // The answer is captured before pending is restored, so the field never stays false.
        boolean result = this.pending;
        if (!this.pending) {
            this.pending = true;
        }

        return result;
    }
}
