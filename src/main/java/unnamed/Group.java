/*
 * Runs the table's switches and buttons as hit zones that react when the ball touches them.
 * PlayerState.collide calls tick, which sends layout mode 2 to handlePress and every other mode to
 * handleSwitch; these toggle a switch or fire a button once, award points, post messages and move
 * the shared score multiplier. Static fields hold state common to all instances: which colour
 * switches are lit, the multiplier level, per-colour cooldowns, counters and the bit masks that
 * getSwitchBits and getButtonBits return. initFrames resets the colour-switch count that
 * constructors fill and makes the sprite ids that paint uses, and setStateFor gives those sprites
 * their frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Group extends HitZone {
	/**
	 * kind 0 is a switch and any other kind a button; code stays -1 when the name matches nothing,
	 * and otherwise picks both the reaction and the icon; slot indexes stepSprite.
	 */
	private int kind = 0, code = -1, slot = -1, unusedSlot = -1;
	/**
	 * Shared debounce stamp: handlePress waits 100 ms between toggles, handleSwitch 800 ms.
	 */
	private long lastPressTime = 0;
	/**
	 * on is a switch's lit state; fired keeps a button from firing again until advance, reset or
	 * setFired clears it.
	 */
	private boolean on = false, fired = false;
	public boolean multiButton = false;
	private Achievements display;
	private long lastTickTime;
	private PacmanGame host = null;
	/**
	 * Ids from SystemClock.nextId for each instance, so every button sets its own frame.
	 */
	private int buttonSprite = SystemClock.nextId(), multiButtonSprite = SystemClock.nextId();
	public boolean active = false;
	/**
	 * Indexed by code - 5: red, pink, cyan and orange for codes 5 to 8.
	 */
	public static boolean switchOn[] = new boolean[4];
	public static int redSprite;
	private static int iconBank, stepSprite[] = null, frameTable[] = null, cyanSprite, orangeSprite, pinkSprite, pacSprite, manSprite,
			unusedSprite, cherrySprite, pacdotSprite, extraCherrySprite, stepFrame1 = 6;
	/**
	 * Mode 2 returns early and leaves frameTable and stepSprite as they were. Resetting
	 * colorSwitchCount lets the constructors refill colorSwitchIds from index 0, so four colour
	 * switches fit between calls.
	 */
	public static void initFrames(Achievements overlay) {	
    	colorSwitchCount = 0;
    	if (overlay.getMode() == 2) {
    		iconBank = 5121;  
    		return;
    	}
    	if (overlay.getMode() == 0) {
    		iconBank = 7169;
    		int frames[] = { 1, 0, 4, 3, 2 };
    		frameTable = frames;     		
    	}
    	if (overlay.getMode() == 1) {  
			iconBank = 6145;
			int frames[] = { 1, 0, 3, 4, 2 };
			frameTable = frames;
			extraCherrySprite = 11;
		}
    	redSprite = 0;
		cyanSprite = 1;
		orangeSprite = 2;
		pinkSprite = 3;
		pacSprite = 5;
		manSprite = 6;		
		unusedSprite = 7;
		pacdotSprite = 11;
		cherrySprite = 4;
    	// One sprite id per frameTable entry; setStateFor later gives stepSprite[i] frame
    	// frameTable[i] of iconBank.
    	stepSprite = new int[frameTable.length];
    	for (int i = 0; i < stepSprite.length; i++) { 
    		stepSprite[i] = SystemClock.nextId();         		
    	}
    }    
	public Group(Achievements overlay, int id, int x, int y, int[] frames, String name, PacmanGame game) {
		this(overlay, id, x, y, frames, name, game, 0, -1);   
	}
	public Group(Achievements overlay, int id, int x, int y, int[] frames, String name, PacmanGame game, int buttonKind, int slotIndex) {
		super(id, 7, x, y, frames);
		host = game;
		type = 7;    
		display = overlay;
		// Every new instance clears switchOn, so all switches come up unlit once the table is
		// built.
		resetGroups();
		// groupBase keeps the first id seen since resetGlobals.
		if (groupBase == -1) {
			groupBase = id;
		}
		groupCount++;     
		kind = buttonKind;     
		if (display.getMode() == 2) {
			if (kind == 0) {
		    	if (name.equals("switch_pac")) { 
			        code = 9; 
			        pacManSwitchIds[0] = id;
			    } else if (name.equals("switch_man")) {
			        code = 10;
			        pacManSwitchIds[1] = id;
			    }  
			} else {
				// A mode 2 button name needs at least ten characters. The code is the single
				// character at index 15 (multi-press buttons) or 17 (others); a '3' there gives
				// code 3, and a non-digit makes Integer.valueOf throw NumberFormatException.
				String prefix = name.substring(0, 10);
				if (prefix.equals("buttons_re")) {				
					multiButton = true;			
					code = Integer.valueOf(name.substring(15, 16));		
				} else if (prefix.equals("button_mul")) { 
					code = Integer.valueOf(name.substring(17, 18));
				}
			}
		} else {
		    if (kind == 0) {
		        if (name.equals("switch_red")) {
		            code = 5;
		            colorSwitchIds[colorSwitchCount] = id;
		            colorSwitchCount++;
		        } else if (name.equals("switch_pink")) {
		            code = 6;
		            colorSwitchIds[colorSwitchCount] = id;
		            colorSwitchCount++;
		        } else if (name.equals("switch_cyan")) {
		            code = 7;
		            colorSwitchIds[colorSwitchCount] = id;
		            colorSwitchCount++;
		        } else if (name.equals("switch_orange")) {
		            code = 8;
		            colorSwitchIds[colorSwitchCount] = id;
		            colorSwitchCount++;
		        } else if (name.equals("switch_pac")) {  
		            code = 9; 
		            pacManSwitchIds[0] = id;
		        } else if (name.equals("switch_man")) {
		            code = 10;
		            pacManSwitchIds[1] = id;
		        }    
		    } else if (kind == 1) {
		        if (name.equals("button_cherry")) { 
		            code = 3;
		        } else if (name.equals("button_pacdot")) { 
		            code = 4;
		        } else if (name.equals("button_multiply_01")) {
		            display.setMultiplierButton(0, id);
		            code = 0;
		        } else if (name.equals("button_multiply_02")) {
		            display.setMultiplierButton(1, id);
		            code = 1;
		        } else if (name.equals("button_multiply_03")) {
		            display.setMultiplierButton(2, id);
		            code = 2;
		        } else if (name.equals("button_cherry_extra")) {		        	
		            code = 11;      
		        }
		        // Only buttons built in modes 0 and 1 get a slot; paintSwitch indexes stepSprite
		        // with it.
		        slot = slotIndex;
			}		
		}        	
	}
	public static int groupBase = -1;
	public static int groupCount = 0;
	/**
	 * -1 means no multiplier. PlayerState.addPoints counts points - (points >> level + 1) of each
	 * award as bonus: at level 1, 1000 points add 750.
	 */
	public static int multiplierLevel = -1;
	private static int stepSprite0, stepSprite1, stepSprite2;
	public static int[] colorSwitchIds = { -1, -1, -1, -1 };	
	public static int[] pacManSwitchIds = { -1, -1 };
	public static int colorSwitchCount = 0;
	/**
	 * Cooldown stamps for red, cyan, orange and pink in that order, shared by every switch of that
	 * colour.
	 */
	public static long timeA, timeB, timeC, timeD;
	public static long pressCooldown = 1000;
	public static boolean countdownActive = false;
	/**
	 * Counts mode 2 button firings; the second one starts the multiplier.
	 */
	public static int pressedButtons = 0;    
	/**
	 * Counts multi-press button presses toward eight.
	 */
	public static int multiPressCount = 0;
	public static boolean anySwitchOn = false;
	public static boolean allColorsOn = false; 
	/**
	 * paintSwitch reads blinkOn to flash unlit switches, and oddColorsOff to flash the pac and man
	 * switches.
	 */
	public static boolean blinkOn = false;    
	public static boolean oddColorsOff = false;    
	public static boolean unusedFlag = false;
	/**
	 * Clears the counters only; switchOn, the cooldowns and the bit masks keep their values.
	 */
	public static void resetGlobals() {    								        
		groupBase = -1;
		groupCount = 0;
		countdownActive = false;
		pressedButtons = 0;
		multiPressCount = 0;
    }
	
	/**
	 * Re-arms one instance: a switch goes unlit, a button may fire again.
	 */
	public void advance() {
		if (kind == 0) {
			on = false;
		} else {
			fired = false;
		}
	}
	
	/**
	 * Lit only while all four colour switches are on.
	 */
	public static void beginFrame() {   		
		allColorsOn = true;
		for (int i = 0; i < 4; i++) {
			if (!switchOn[i]) {
				allColorsOn = false;
				break;
			}
		}
	}   
	/**
	 * paintSwitch flashes unlit colour switches while this holds.
	 */
	public static void endFrame() {   
		anySwitchOn = false;
		for (int i = 0; i < 4; i++) {
			if (switchOn[i]) {
				anySwitchOn = true;
				break;
			}
		}
	}    	
	public boolean isOn() {
		return on;
	}
	/**
	 * Each call in modes 0 and 1 takes three new ids for the level sprites, with frames 5, 6 and 7
	 * of iconBank.
	 */
	public static void setStateFor(int mode) {
		multiplierLevel = -1;
    	if (mode == 2) {
    		
    	} else {
    		for (int i = 0; i < frameTable.length; i++) {			 
				PacmanGame.instance.setFrame(stepSprite[i], iconBank, frameTable[i]);
			}
			stepSprite0 = SystemClock.nextId();
			stepSprite1 = SystemClock.nextId();
			stepSprite2 = SystemClock.nextId();
			PacmanGame.instance.setFrame(stepSprite0, iconBank, stepFrame0);
			PacmanGame.instance.setFrame(stepSprite1, iconBank, stepFrame1); 		
			PacmanGame.instance.setFrame(stepSprite2, iconBank, stepFrame2); 
		}		
	}
	public void handlePress(PlayerState player, int value) {
		if (multiButton) {
			// Counts at most once per arming of each multi-press button, and only while the
			// countdown runs.
			if (countdownActive && !fired) {
				fired = true;
				multiPressCount++;
				// The eighth press finishes the sequence; after the third the message shows 5
				// followed by text 94.
				if (multiPressCount == 8) {		
					display.addMessage(Message.create(host.getText(93), 1500));
		            display.finishSequence();         
		        } else {
		        	// shows how many presses are still missing
		        	display.addMessage(Message.create((8 - multiPressCount) + " " + host.getText(94) + ".", 2000));		                
                }						
			}
		} else if (!fired && kind == 1) {
	        fired = true;
	        pressedButtons++;
	        // Only the second firing raises the multiplier; later firings just set bits.
	        if (pressedButtons == 2) {	            
	            display.raiseMultiplier();       
	            multiplierLevel = 0;           	            
	            display.addMessage(Message.create(host.getText(90) + "2", 1500));
	        }  
	        // Code 1 sets bit 1, any other code bit 2.
	        if (code == 1) {
                 buttonBits |= 1;                 
            } else { 
                 buttonBits |= 2; 	                 		               
            }											
		} else if (kind == 0) {			
			// Contacts within 100 ms of the last toggle are ignored, so one pass of the ball
			// toggles once.
			if (SystemClock.currentTimeMillis() - lastPressTime > 100) {				
				lastPressTime = SystemClock.currentTimeMillis();
				// bit 1: pac switch, bit 2: man switch
				if (on) {
					on = false;					                                               
					switchBits &= (code == 10 ? 1 : 2);
				} else {
					on = true;					                                                 
					// Code 9 sets bit 1, any other code bit 2.
					switchBits |= (code == 9 ? 1 : 2);				
				}		
			}						
		}  		
	}    
	public static int switchBits = 0;
	public static int buttonBits = 0;	
	public static int getSwitchBits() {
	    return switchBits;
	}
	public static int getButtonBits() {
	    return buttonBits;
	}			
	public void tick(PlayerState player, int value) {
		if (display.getMode() == 2) {
			handlePress(player, value);
		} else {
			handleSwitch(player, value);    		
		}
	}
	public void handleSwitch(PlayerState player, int value) {
		long currentTime = SystemClock.currentTimeMillis();
        
        // Stamped before any cooldown check, so ignored contacts count too.
        PacmanGame.instance.getPlayfield().markTickTime();
		
		if (kind == 0) {
	        if (code == 5) {
	            // The colour cooldown is stamped even when the 800 ms debounce below then ignores
	            // the hit. Red hit at 5000 ms sets timeA to 5000; another hit at 5600 returns
	            // here, as 600 < 1000.
	            if (currentTime - timeA < pressCooldown) {
	                return;
	            }
	            timeA = currentTime;
	        }
	        if (code == 7) {
	            if (currentTime - timeB < pressCooldown) {
	                return;
	            }
	            timeB = currentTime;
	        }
	        if (code == 8) {
	            if (currentTime - timeC < pressCooldown) {
	                return;
	            }
	            timeC = currentTime;
	        }
	        if (code == 6) {
	            if (currentTime - timeD < pressCooldown) {
	                return;
	            }
	            timeD = currentTime;
	        }
	        // Switches not of colour codes 5 to 8 rely on this debounce alone.
	        if (currentTime - lastPressTime > 800) {
	        	lastPressTime = SystemClock.currentTimeMillis();
	        	on = !on;
	            switch (code) {
	                case 5:
	                case 6:
	                case 7:
	                case 8:
	                    switchOn[code - 5] = on;
	                    int onCount = 0;
	                    for (int idx = 0; idx < 4; idx++) {	                        
	                        if (switchOn[idx]) {
	                            onCount++;
	                        }
	                    }
	                    // Every toggle, on or off, earns the base award; the bonuses below use the
	                    // lit count just taken.
	                    int t1 = Achievements.scaled(25250);
	                    player.addPoints(t1);
	                    display.addMessage(Message.create(host.getText(77) + " +" + SystemClock.formatNumber(t1), 1000));
	                    
	                    // Only when lighting a switch, and only for two or three lit; a fourth
	                    // earns just the base award here.
	                    if (on) {
	                    	switch (onCount) {
								case 2:	
		                    		int t2 = Achievements.scaled(120000);		                    		
		                    		player.addPoints(t2);
		                    		display.addMessage(Message.create(host.getText(85) + " +" + SystemClock.formatNumber(t2), 2000));	
									break;
								case 3:
									int t3 = Achievements.scaled(200000);
									player.addPoints(t3);
		                    		display.addMessage(Message.create(host.getText(84) + " +" + SystemClock.formatNumber(t3), 2000));	
									break;
							}
	                    }
	                  
	                    break;
	                case 9:
	            		if (display.isSwitchPairReady()) {
	            			display.addMessage(Message.create(host.getText(91), 2000));
			        	}
	            		break;
	                case 10:
	               		if (display.isSwitchPairReady()) {
	               			display.addMessage(Message.create(host.getText(91), 2000));
				        }
	               		break;
	                // Reached by code -1 and any other code without a case.
	                default:			
	                	int t2 = Achievements.scaled(85000);
	                    player.addPoints(t2);
	                    display.addMessage(Message.createText(host.getText(89) + " +" + SystemClock.formatNumber(t2)));    
	            	    break;	                      
	            }								               				      
	        }
		} else {
			if (!fired) {
				switch (code) {
					case 0:
					case 1:
					case 2:
						// Each firing of any multiply button raises one step: level 0 at stage 2,
						// 1 at stage 4, 2 at stage 8; at level 2 nothing more happens.
						if (multiplierLevel == -1) {
							
				            display.raiseMultiplier();       
				            multiplierLevel = 0;
				            display.setStage(2);
				            display.addMessage(Message.create(host.getText(90) + " 2", 2000));
				            
						} else if (multiplierLevel == 0) {
							
				            display.raiseMultiplier();       
				            multiplierLevel = 1;
				            display.setStage(4);
				            display.addMessage(Message.create(host.getText(90) + " 4", 2000));            
				            
						} else if (multiplierLevel == 1) {
					
				            display.raiseMultiplier();       
				            multiplierLevel = 2;
				            display.setStage(8);
				            display.addMessage(Message.create(host.getText(90) + " 8", 2000));            
				            
						}
						break;
				}
				
				// Set for every code, so cherry and pacdot buttons also fire once until re-armed.
				fired = true;								
			}
		}
		
	}  
	public void setFired(boolean fired) {	
		this.fired = fired;
	}
	private static int stepFrame0 = 5, stepFrame2 = 7;
	/**
	 * multiplierLevel is static, so resetting any instance clears it for every button.
	 */
	public void reset() {
		super.reset();  
		display.setStage(1);
		multiplierLevel = -1;		
		lastTickTime = -1;   			
    	on = fired = false;
	}  
	public void paint(Graphics graphics, int offsetX, int offsetY) {
		super.paint(graphics, offsetX, offsetY);
		if (display.getMode() == 2) {
			paintButton(graphics, offsetX, offsetY);
		} else {
			paintSwitch(graphics, offsetX, offsetY);
		}
	}
	public void paintButton(Graphics graphics, int offsetX, int offsetY) {
		if (kind == 1) {
			if (multiButton) {
				// A multi-press button is drawn only while the countdown runs and it has not been
				// pressed.
				if (countdownActive && !fired && code != -1) {
					host.setFrame(multiButtonSprite, iconBank, 4);
					host.setFrame(multiButtonSprite, code - 1);
					host.drawFrame(graphics, Achievements.iconSprites, multiButtonSprite, -offsetX, -offsetY, 0);
				}	
			} else {
				if (code != -1) {
					host.setFrame(buttonSprite, iconBank, code - 1);
					// Frame 1 shows a fired button, frame 0 an armed one.
					host.setFrame(buttonSprite, fired ? 1 : 0);
					host.drawFrame(graphics, Achievements.iconSprites, buttonSprite, -offsetX, -offsetY, 0);
				}
			}
		}
	}
	public void paintSwitch(Graphics graphics, int offsetX, int offsetY) {
		if (kind == 0) {
	        int sprite = 0;			        
	        // Sprite 0 stays for unknown codes, which is redSprite's index.
	        switch (code) {
	        	case 5: sprite = redSprite; break;
	        	case 6: sprite = pinkSprite; break;
				case 7: sprite = cyanSprite; break;
				case 8: sprite = orangeSprite; break;
				case 9: sprite = pacSprite; break;
				case 10: sprite = manSprite; break;
				default: break;
			}
	        if (on) {
	            Achievements.iconSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);
	        } else {	            
				// Unlit colour switches flash while another switch is lit.
				if (code >= 5 && code < 9) {
		            if (anySwitchOn) {	      
		            	if (blinkOn) {		            		
		                    Achievements.iconSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);	
		                }
		            }         
		        }   
				if (code == 9 || code == 10) {
		      		if (oddColorsOff) {          			
		      			if (blinkOn) {		      				
		                    Achievements.iconSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);	
		                }
		            }		    
				}
	        }	                      
	    } else { 
	    
	        // Draws the sprite of the current multiplier step; none at -1.
	        switch (multiplierLevel) {
	        	case -1:					
					break;
				case 0:  					
					host.drawFrame(graphics, Achievements.iconSprites, stepSprite0, -offsetX, -offsetY, 0);
					break;					
				case 1:   					
					host.drawFrame(graphics, Achievements.iconSprites, stepSprite1, -offsetX, -offsetY, 0);
					break;
				case 2:					
					host.drawFrame(graphics, Achievements.iconSprites, stepSprite2, -offsetX, -offsetY, 0);
					break;							
	        }
	        if (fired){
	        	// A fired button animates its slot sprite by the host's tick and shows its code's
	        	// icon on top.
	        	host.animate(stepSprite[slot], host.getTick());	 	
	        	host.drawFrame(graphics, Achievements.iconSprites, stepSprite[slot], -offsetX, -offsetY, 0);
	        	switch (code) {
	        		case 3: Achievements.iconSprites[cherrySprite].draw(graphics, -offsetX, -offsetY, 0); break;
					case 4: Achievements.iconSprites[pacdotSprite].draw(graphics, -offsetX, -offsetY, 0); break;				
					case 11: Achievements.iconSprites[extraCherrySprite].draw(graphics, -offsetX, -offsetY, 0); break;	
				}
			} else {
				host.drawFrame(graphics, Achievements.iconSprites, stepSprite[slot], -offsetX, -offsetY, 0);
			}                
		}				  				
	}		
	
	public static void resetGroups() {
		for (int i = 0; i < 4; i++) {
			switchOn[i] = false;
		}
	}
}
