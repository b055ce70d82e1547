/*
 * Runs a start-up menu flow as a state machine held in state. setItemCount enters loading state 1,
 * setSelection does timed work on each tick, onKeyPress turns keys into transitions, and
 * paintContent draws the current state. Every transition goes through setState, which clears key
 * and d-pad state and then runs the new state's entry actions. The main menu in state 7 is a
 * command list built by updateCursor. Its entries lead to confirm pages, a hud run, mode changes,
 * a scene request, or variant and name entry. Name entry in state 11 is multi-tap input: repeated
 * presses of one numeric key cycle its letters, and a pause or a different key fixes the letter.
 */
package unnamed;

final class TapInput extends MenuPanel {
    /**
     * Screen state code: 1 loading, 2 scene request, 3 quit, 4 items page, 5 page 34 with sound
     * toggle, 6 timed animation, 7 command menu, 9 hud, 10 variant page, 11 name entry, 13 and 14
     * confirm pages.
     */
    private int state = 0;

	/**
	 * Position, within the current key's letter row, of the letter under the caret; it is reset to
	 * 0 for each new key.
	 */
	private int letterIndex;
	/**
	 * Milliseconds since the last tap. It grows in setSelection and is compared with 1250.
	 */
	private int tapTimer;
	/**
	 * Row index of the key whose letter is still pending, or -1 when there is none.
	 */
	private int lastKey;
	/**
	 * True while the character at cursorPos can still be changed by tapping the same key again.
	 */
	private boolean tapPending;

	/**
	 * Coordinates passed to requestScene when state 2 is entered; resetPaging sets them to 2 and
	 * 4.
	 */
	private int anchorY = -1;

	/**
	 * Animated sprite for state 6, created once in setItemCount and then reused.
	 */
	private Cursor cursor;
	/**
	 * Insertion point in the name, from 0 to 8; 8 means the name is full and no caret is drawn.
	 */
	private int cursorPos = 0;
	/**
	 * State entered when loading finishes.
	 */
	private int returnState;
	/**
	 * Loading phase in state 1: 0 builds the menu, 1 waits, 2 leaves.
	 */
	private int step;
	private int anchorX = 0;

	/**
	 * Command buffer of 15 shorts allocated in loading step 0. Index 2 holds the selection, and
	 * entry codes are read from index 5 onward.
	 */
	private short[] commands;

	/**
	 * Phase of state 6; elapsed counts milliseconds within it and is reset by setSubState.
	 */
	private int subState;
	private int elapsed;

    // Multi-tap letters for the numeric keys 0..9
    private static final char[][] KEY_LETTERS = {
    	{'1'},
		{'A','B','C','2'},
		{'D','E','F','3'},
		{'G','H','I','4'},
		{'J','K','L','5'},
		{'M','N','O','6'},
		{'P','Q','R','S','7'},
		{'T','U','V','8'},
		{'W','X','Y','Z','9'},
		{'0'}
	};

    public TapInput(GameEngine server) {
        super(server);

    }

    /**
     * Enters state 1, requests page 4 and stores where loading should end; -1 selects state 7.
     * Resetting step and subState makes loading and the later animation start from their first
     * phase.
     */
    final public void setItemCount(int nextState) {
        this.setState(1);
        this.screen.pageRequest(4);
        if (nextState == -1) {
            nextState = 7;
        }

        this.returnState = nextState;
        this.step = 0;
        this.subState = 0;
        if (this.cursor == null) {
            this.cursor = new Cursor();
        }
        this.updateSoftKeys();
    }

    final public boolean isBusy() {
        return false;
    }

    final public void reset() {
    }

    final public void refresh() {
        GameEngine.flashKeys(4, -1);
        ItemFactory.start();
    }

    /**
     * An active MenuPanel overlay replaces the state view. Soft keys are drawn in every state
     * except 9, where the hud paints on its own.
     */
    final public void paintContent(CodeWriter g) {
        if (this.isActive()) {
            MenuPanel.paintBackdrop(g, 77);
            this.paint(g);
        } else {
            switch (this.state) {
                case 1: {
                    this.paintFrame(g);
                    break;
                }
                case 4: {
                    MenuPanel.paintBackdrop(g, 77);
                    this.paintItemsFull(g);
                    break;
                }
                case 5: {
                    MenuPanel.paintBackdrop(g, 77);
                    this.paintPage(g);
                    break;
                }
                case 6: {
                    // Phase 0 shows a still sprite, phase 1 the running cursor animation, and
                    // phase 2 the finished cursor plus an icon shifted by the first value
                    // getSpriteOffset writes into scratch.
                    switch (this.subState) {
			        	case 0: {
			        		MenuPanel.paintBackdrop(g, 0);
			        		CodeOps.drawSprite(g, 40, 0, 64, 64);
			        		break;
			        	}
			        	case 1: {
			        		this.cursor.paint(g);
			        		break;
			        	}
			        	case 2: {
			        		CodeOps.getSpriteOffset(this.scratch, 41, 0, 0);
			        		this.cursor.paint(g);
			        		this.screen.drawIcon(8, 64 + this.scratch[0], 102, 3);
			        		break;
			        	}
			        	default: {
			        		break;
			        	}
			        }
                    break;
                }
                case 7: {
                    MenuPanel.paintBackdrop(g, 77);
                    this.paintSmallMenu(g, this.commands);
                    break;
                }
                case 9: {
                    this.screen.getHud().paint(g);
                    break;
                }
                case 10:
                case 11: {
                    MenuPanel.paintBackdrop(g, 77);
		            CodeOps.drawSprite(g, screen.getVariantCode(), 0, 64, 64);
		            CodeOps.setColor(g, 76);
		            g.fillRect(25, 25, 76, 76);
		            CodeOps.setColor(g, 5);
		            g.drawRect(26, 26, 75, 7);
		            CodeOps.setColor(g, 69);
		            g.drawRect(26, 26, 75, 3);
		            this.screen.drawIcon(89, 64, 27, 17);
                    // State 10 shows the variant page; state 11 shares the same frame and adds the
                    // name box with its caret.
                    if (this.state==10) {
	                    CodeOps.drawSprite(g, 1,0,52,52);
	                    CodeOps.drawSprite(g, 2,0,76,52);
	                    this.screen.layoutIcon(97, 0, 76);
	                    this.screen.drawLayout(64, 73, 17);            	
                    } else {
			            Layout nameField = this.screen.getNameField();
			            this.screen.layoutIcon(90, 0, 76);
			            this.screen.drawLayout(64, 73, 17);
			            CodeOps.setColor(g, 1);
			            g.drawRect(46, 89, 35, 9);
			            this.screen.drawText(nameField, 48, 91, 20);
			            // A full name (8 letters) shows no caret
			            int caret = this.cursorPos == 8 ? -1 : this.cursorPos;
			            if (caret != -1) {
			                int caretWidth = 3;
			                int caretX = 48;
			                if (nameField != null) {
			                    // The caret sits after the text in front of it; caret 3, for
			                    // example, goes at 48 plus the width of the three characters
			                    // before it. When a letter lies under the caret, such as a pending
			                    // tap, the caret is as wide as that letter; otherwise it is 3
			                    // pixels wide.
			                    caretX += ItemFactory.spanWidth(nameField, 0, caret);
			                    if (caret != this.screen.getNameLength()) {
			                        caretWidth = ItemFactory.spanWidth(nameField, caret, 1);
			                    }
			                }

			                CodeOps.setColor(g, 0);
			                g.drawRect(caretX, 96, caretWidth, 1);
			            }
                    }
		            break;
		          }
                case 13: {
                    this.paintPage(g);
                    break;
                }
                case 14:

                {
                    MenuPanel.paintBackdrop(g, 77);
                    this.paintPage(g);
                    break;
                }

            }
        }
        if (this.state != 9) {
            this.screen.paintSoftKeys(g);
        }
    }

    /**
     * Keys are ignored while loading. An active overlay receives the key, and once it closes,
     * setState re-enters the current state so that its entry actions run again.
     */
    final public void onKeyPress(int keyCode, int keysDown) {
        
        if (this.state == 1) return;
        
        if (this.isActive()) {
            this.handleKeyEvent(keyCode, keysDown);
            if (!this.isActive()) {
                this.setState(this.state);
            }
            return;
        }
        GameEngine screen = this.screen;

        switch (this.state) {
            case 4: {
                boolean handled = false;
                if (this.handleInput(keyCode, keysDown, 4128, 16)) {
                	handled = true;
                }
                // handleItemKey runs on every key, including the one that also leaves for state 5,
                // and the move happens only after it.
                this.handleItemKey(keyCode, keysDown);
                if (handled) {
                    this.setState(5);
                }
                break;
            }
            case 5: {
            	// Repeat suppression is on only for the check that toggles sound; the plain 64
            	// check below goes to state 6 without toggling.
            	MenuPanel.repeatSuppressed = true;
                if (this.handleInput(keyCode, keysDown, 4128, 32)) {
                    screen.toggleSound();
                    this.setState(6);
                }
                MenuPanel.repeatSuppressed = false;
                if (this.handleInput(keyCode, keysDown, 0, 64)) {
                    this.setState(6);
                }
                break;
            }
            case 6: {
                // Only phase 2, the finished animation, accepts a key; setSubState(3) then moves
                // to state 7.
                if (this.subState == 2 && this.handleInput(keyCode, keysDown, 4128, 0)) {
                    this.setSubState(3);
                }
                break;
            }
            case 7: {
                if (!this.handleInput(keyCode, keysDown, 4128, 16)) {
			        if (this.handleInput(keyCode, keysDown, 0, 4)) {
                        this.setState(3);
			        } else {
			            screen.navigateMenu(this.commands, keyCode);
			        }
                } else {
	                // The chosen entry's code is read from commands[5 + commands[2]] and selects
	                // the next state, a mode or the scene request.
	                int itemIndex = 5;
	                itemIndex += this.commands[2];
	                switch (this.commands[itemIndex]) {
						case 18: {
							this.setState(10);
							break;
						}
						case 20: {
							this.setState(13);
							break;
						}
						case 14: {
							this.setState(14);
							break;
						}
						case 21: {
							this.setMode(0);
							break;
						}
						case 22: {
							this.setMode(1);
							break;
						}
						case 23: {
							this.setMode(2);
							break;
						}
						case 24: {
							this.setState(9);
							break;
						}
						case 19: {
							this.resetPaging();
							break;
						}
					}
                }
                break;
            }

            case 10: {
                // Mask 2 opens name entry, 4 returns to the menu, and 98384 toggles the variant
                // shown.
                if (!this.handleInput(keyCode, keysDown, 4128, 2)) {
			        if (this.handleInput(keyCode, keysDown, 0, 4)) {
	                    this.setState(7);
			        } else if (this.handleInput(keyCode, keysDown, 98384, 0)) {
			            this.screen.toggleVariant();
			        }
                } else {
                    this.setState(11);
                }
                break;
            }

            case 11: {
            	if (this.handleInput(keyCode, keysDown, 1023, 0)) {
            		// Map the key bit to its numeric key
            		int key = -1;
            		// Bit 2 selects row 0, bits 4 through 512 select rows 1 through 8 in turn, and
            		// bit 1 selects row 9. Any other code leaves key at -1, and the press is
            		// dropped.
            		switch (keyCode) {
						case 1: {
							key = 9;
			        		break;
			        	}
			        	case 2: {
			        		key = 0;
			        		break;
			        	}
			        	case 4: {
			        		key = 1;
			        		break;
			        	}
			        	case 8: {
			        		key = 2;
			        		break;
			        	}
			        	case 16: {
			        		key = 3;
			        		break;
			        	}
			        	case 32: {
			        		key = 4;
			        		break;
			        	}
			        	case 64: {
			        		key = 5;
			        		break;
			        	}
			        	case 128: {
			        		key = 6;
			        		break;
			        	}
			        	case 256: {
			        		key = 7;
			        		break;
			        	}
			        	case 512: {
			        		key = 8;
			        		break;
			        	}
            		}

            		if (key != -1) {
		        		// All ten numeric key bits are cleared before the tap is handled.
		        		screen.clearKeyBits(1023);
		        		char[] chars = KEY_LETTERS[key];
		        		// A first tap, or a different key, fixes any pending letter and inserts
		        		// the new row's first letter at the caret, unless the name already holds 8
		        		// characters. The same key while a letter is pending cycles the row
		        		// instead: on row 8 (W X Y Z 9), five taps give 9 and a sixth wraps back
		        		// to W.
		        		if (!this.tapPending || key != this.lastKey) {
		        			this.commitLetter();
		        			if (screen.getNameLength() != 8) {
		        				screen.insertNameChar(this.cursorPos, chars[0]);
		        				this.tapPending = true;
		        				this.tapTimer = 0;
		        				this.lastKey = key;
		        				this.letterIndex = 0;
		        			}
		        		} else {
		        			this.tapTimer = 0;
		        			this.letterIndex = (this.letterIndex + 1)%chars.length;
		        			screen.setNameChar(this.cursorPos, chars[this.letterIndex]);
		        		}
		        		// The second soft key is offered only while the name is not empty.
		        		screen.setSoftKeys(4,screen.getNameLength() != 0 ? 2 : 0);
		        	}
		        } else if (this.handleInput(keyCode, keysDown, 4096, 2)) {
		        	// Confirming an empty name is ignored; otherwise the scene at 2,4 is
		        	// requested.
		        	if (screen.getNameLength() != 0) {
			        	this.resetPaging();
			        }
		        } else if (this.handleInput(keyCode, keysDown, 557056, 0)) {
		    		// A pending letter is fixed first, so the character removed is the one just
		    		// left of the caret, including a letter that was still being cycled.
		    		this.commitLetter();
		    		if (this.cursorPos > 0) {
		    			--this.cursorPos;
		    			screen.removeNameChar(this.cursorPos);
        			}
		    		screen.setSoftKeys(4,screen.getNameLength() != 0 ? 2 : 0);
		        } else if (this.handleInput(keyCode, keysDown, 0, 4)) {
		            this.setState(10);
		        }
            
                break;
            }
            case 13: {
                if (this.handleInput(keyCode, keysDown, 0, 32)) {
                    // In state 13, confirming switches to state 10, which runs clearDirty, and
                    // only then deletes and saves data and rebuilds the menu. In state 14,
                    // confirming quits. Cancel returns to the menu.
                    if (this.state == 13) {
                        this.setState(10);
                        GameEngine.deleteGameData();
                        screen.saveGame();
                        this.updateCursor();
                    } else if (this.state == 14) {
                        this.setState(3);
                    }
                } else {
                    if (!this.handleInput(keyCode, keysDown, 0, 64)) break;
                    if (this.state == 13 || this.state == 14) {
                        this.setState(7);
                    }
                }
                break;
            }
            case 14: {
                if (this.handleInput(keyCode, keysDown, 0, 32)) {
                    if (this.state == 13) {
                        this.setState(10);
                        GameEngine.deleteGameData();
                        screen.saveGame();
                        this.updateCursor();
                    } else if (this.state == 14) {
                        this.setState(3);
                    }
                } else {
                    if (!this.handleInput(keyCode, keysDown, 0, 64)) break;
                    if (this.state == 13 || this.state == 14) {
                        this.setState(7);
                    }
                }
                break;
            }
        }
    }

    /**
     * Per-tick work, given the milliseconds since the last call: it advances loading, the state 6
     * animation, the hud run and the multi-tap timeout. Other states do nothing here.
     */
    final public void setSelection(int elapsedTime) {
    	GameEngine screen = this.screen;
        switch(this.state) {
	    	case 1: {
	        	switch(this.step) {
	        		case 0: {
			            // Step 0 runs once, filling the command buffer and setting the item stage.
			            // Step 1 polls handleKey(4) on each tick until it returns true, and step 2
			            // enters returnState on the next tick.
			            this.commands = new short[15];
	        			this.updateCursor();
	        			ItemFactory.setStage(2);
	        			this.step = 1;
                		screen.resetMenu();
	        			break;
	        		}
	        		case 1: {
	        			if (screen.handleKey(4)) {
	        				this.step = 2;
	        			}
	        			break;
	        		}
	        		case 2: {
	        			this.setState(this.returnState);
	        			break;
	        		}
	        	}

	        	break;
	        }
        	case 6: {
        			Cursor cursor = this.cursor;
        			this.elapsed += elapsedTime;
		        	// After 3000 ms of the still sprite, the cursor switches to labelCodeLeft. A
		        	// new label starts on its first frame (its last if reversed), while a kept
		        	// label has its frame clamped back into range.
		        	if (this.subState == 0 && this.elapsed >= 3000) {
		        		short newCode = this.labelCodeLeft;
		                if (cursor.labelCode != newCode) {
	                    cursor.labelCode = newCode;
	                    if ((cursor.flags & 8) != 0) {
	                        cursor.frame = CodeOps.frameCount(cursor.labelCode) - 1;
	                    } else {
	                        cursor.frame = 0;
	                    }
	                    cursor.timer = 0;
	                } else if (cursor.frame >= CodeOps.frameCount(cursor.labelCode)) {
	                    cursor.frame = 0;
	                } else if (cursor.frame < 0) {
	                    cursor.frame = CodeOps.frameCount(cursor.labelCode) - 1;
	                }
	                // Value 3 sets bits 1 and 2 and clears 4 and 8, so the animation plays forward
	                // once without looping.
	                cursor.flags = 3;
                	this.setSubState(1);
        			return;
	        	} else if (this.subState == 1) {
		        	// Bit 2 marks a running animation, bit 8 plays it backward and bit 4 makes it
		        	// loop. At most one frame advances per tick: with a 100 ms delay and a 250 ms
		        	// tick, the timer exceeds 100, drops to 150 and the frame moves by one.
		        	if ((cursor.flags & 2) != 0) {
		        		cursor.timer += elapsedTime;
		                if (cursor.timer > CodeOps.frameDelay(cursor.labelCode, cursor.frame)) {
		                    if ((cursor.flags & 8) != 0) {
		                        cursor.timer -= CodeOps.frameDelay(cursor.labelCode, cursor.frame);
		                        if (cursor.timer < 0) {
		                            cursor.timer = 0;
		                        }
		                        --cursor.frame;
		                        if (cursor.frame <= 0) {
		                            if ((cursor.flags & 4) != 0) {
		                                cursor.frame = CodeOps.frameCount(cursor.labelCode) - 1;
		                            } else {
		                                cursor.frame = 0;
		                                // Clearing bit 2 stops the animation on its first frame.
		                                cursor.flags &= 0xFFFFFFFD;
		                            }
		                        }
		                    } else {
		                        cursor.timer -= CodeOps.frameDelay(cursor.labelCode, cursor.frame);
		                        if (cursor.timer < 0) {
		                            cursor.timer = 0;
		                        }
		                        ++cursor.frame;
		                        if (cursor.frame >= CodeOps.frameCount(cursor.labelCode)) {
		                            if ((cursor.flags & 4) != 0) {
		                                cursor.frame = 0;
		                            } else {
		                                cursor.frame = CodeOps.frameCount(cursor.labelCode) - 1;
		                                // Clearing bit 2 stops the animation on its last frame.
		                                cursor.flags &= 0xFFFFFFFD;
		                            }
		                        }
		                    }
		                }
		            }
		            // Animation finished
		            if ((cursor.flags & 2) == 0) {
		                this.setSubState(2);
		            }
		            return;
	        	}
        	break;
        }
        // Each tick runs the hud command while it reports pending work; after that, hud mode is
        // switched off and the menu returns.
        case 9: {
        	Hud command = screen.getHud();
        	if (command.isPending()) {
        		command.run();
        	} else {
        		screen.setHudMode(false);
        		this.setState(7);
        	}
        	break;
        }
        case 11: {
        	// The timer keeps growing after a commit; it matters only while a tap is pending and
        	// is reset on every tap.
        	this.tapTimer += elapsedTime;
        	// A pending letter is accepted after a pause
        	if (this.tapPending && this.tapTimer >= 1250) {
	        	this.commitLetter();
	        }
        	return;
        }
    }
    }

    /**
     * Key and d-pad state are cleared on every change, including re-entry of the same state,
     * before the state's entry actions run.
     */
    private void setState(int state) {
        GameEngine screen = this.screen;

        this.state = state;
        screen.clearKeyState();
        screen.resetDpad();

        switch (state) {
            case 1: {
                screen.setSoftKeys(0, 0);
                break;
            }
            case 2: {
                screen.requestScene(this.anchorX, this.anchorY);
                break;
            }
            case 3: {
                GameEngine.quit();
                break;
            }
            case 4: {
                this.loadItems();
                screen.setSoftKeys(0, 16);
                break;
            }
            case 5: {
                this.setupMenu(34);
                screen.setSoftKeys(64, 32);
                break;
            }
            case 6: {
                screen.setSoftKeys(0, 0);
                break;
            }
            case 7: {
                screen.setSoftKeys(0, 16);
                break;
            }
            case 9: {
                screen.setHudMode(true);
                screen.getHud().load("mnu");
                break;
            }
            case 10: {
                screen.clearDirty();
                screen.setSoftKeys(4, 2);
                break;
            }
			case 11: {
				screen.clearName();
				screen.setSoftKeys(4, 0);
				this.tapPending = false;                
				// Name entry starts from a cleared name with no pending letter, and the caret is
				// placed at the field's length after clearing.
				this.cursorPos = this.screen.getNameField().length();
				this.tapTimer = 0;
				this.lastKey = -1;
				this.letterIndex = 0;
				break;
			}
            case 13: {
                this.setupMenu(37);
                screen.setSoftKeys(64, 32);
                break;
            }
            case 14: {
                this.setupMenu(28);
                screen.setSoftKeys(64, 32);
                break;
            }
        }
    }

    /**
     * Requests the scene at 2,4 by entering state 2.
     */
    private void resetPaging() {
        this.anchorX = 2;
        this.anchorY = 4;
        this.setState(2);
    }

    /**
     * Rebuilds the main menu. A dirty save gives codes 20 and 19 in place of 18, and 24 is added
     * only while the hud is enabled. Codes 21, 22, 23 and 14 always follow, so the menu holds five
     * to seven entries, and the selection at index 2 goes back to the first entry.
     */
    private void updateCursor() {
        short[] commands;
        GameEngine.initMenu(commands = this.commands, -1);
        if (this.screen.isSaveDirty()) {
  			GameEngine.addMenuItem(commands, 20);
            GameEngine.addMenuItem(commands, 19);
        } else {
	        GameEngine.addMenuItem(commands, 18);
        }

        if (this.screen.getHud().isEnabled()) {
            GameEngine.addMenuItem(commands, 24);
        }

        GameEngine.addMenuItem(commands, 21);
        GameEngine.addMenuItem(commands, 22);
        GameEngine.addMenuItem(commands, 23);
        GameEngine.addMenuItem(commands, 14);
        commands[2] = 0;
    }

    /**
     * Each phase change restarts the elapsed count, and phase 3 hands control to the menu.
     */
    private void setSubState(int substate) {
        this.subState = substate;
        this.elapsed = 0;
        if (substate == 3) {
            this.setState(7);
        }
    }

	/**
	 * Fixes the pending letter by moving the caret past it, never beyond 8, and forgets the key so
	 * the next tap starts a new letter. With no pending letter it does nothing.
	 */
	private void commitLetter() {
		if (this.tapPending) {
			this.tapPending = false;
    		if (this.cursorPos < 8) {
    			++this.cursorPos;
        	}
        	this.lastKey = -1;
        }
	}
}
