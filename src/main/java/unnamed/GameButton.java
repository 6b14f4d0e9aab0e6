package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameButton extends Animation {
	private int kind = 0, code = -1, slot = -1, unusedSlot = -1;
	private long lastPressTime = 0;
	private boolean on = false, fired = false;
	public boolean multiButton = false;
	private MessageOverlay display;
	private long lastTickTime;
	private Game host = null;
	private int buttonSprite = SysUtil.nextId(), multiButtonSprite = SysUtil.nextId();
	public boolean active = false;
	public static boolean switchOn[] = new boolean[4];
	public static int redSprite;
	private static int blendMode, stepSprite[] = null, frameTable[] = null, cyanSprite, orangeSprite, pinkSprite, pacSprite, manSprite,
			unusedSprite, cherrySprite, pacdotSprite, extraCherrySprite, stepFrame1 = 6;
	public static void initFrames(MessageOverlay overlay) {	
    	colorSwitchCount = 0;
    	if (overlay.getMode() == 2) {
    		blendMode = 5121;  
    		return;
    	}
    	if (overlay.getMode() == 0) {
    		blendMode = 7169;
    		int frames[] = { 1, 0, 4, 3, 2 };
    		frameTable = frames;     		
    	}
    	if (overlay.getMode() == 1) {  
			blendMode = 6145;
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
		redSprite = 0;
		cyanSprite = 1;
		orangeSprite = 2;
		pinkSprite = 3;		
		pacSprite = 5;
		manSprite = 6;
		cherrySprite = 4;
    	stepSprite = new int[frameTable.length];
    	for (int i = 0; i < stepSprite.length; i++) { 
    		stepSprite[i] = SysUtil.nextId();         		
    	}
    }    
	public GameButton(MessageOverlay overlay, int id, int x, int y, int[] frames, String name, Game game) {
		this(overlay, id, x, y, frames, name, game, 0, -1);   
	}
	public GameButton(MessageOverlay overlay, int id, int x, int y, int[] frames, String name, Game game, int buttonKind, int slotIndex) {
		super(id, 7, x, y, frames);
		host = game;
		objectType = 7;    
		display = overlay;
		clearSwitches();
		if (baseIndex == -1) {
			baseIndex = id;
		}
		buttonCount++;     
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
		            host.getBoard().setMultiplierButton(0, id);
		            code = 0;
		        } else if (name.equals("button_multiply_02")) {
		            host.getBoard().setMultiplierButton(1, id);
		            code = 1;
		        } else if (name.equals("button_multiply_03")) {
		            host.getBoard().setMultiplierButton(2, id);
		            code = 2;
		        } else if (name.equals("button_cherry_extra")) {		        	
		            code = 11;      
		        }
		        slot = slotIndex;
			}		
		}        	
	}
	public static int baseIndex = -1;
	public static int buttonCount = 0;
	public static int activeStep = -1;
	private static int stepSprite0, stepSprite1, stepSprite2;
	public static int[] colorSwitchIds = { -1, -1, -1, -1 };	
	public static int[] pacManSwitchIds = { -1, -1 };
	public static int colorSwitchCount = 0;
	public static long lastRedTime, lastCyanTime, lastOrangeTime, lastPinkTime;
	public static long pressCooldown = 1000;
	public static boolean countdownActive = false;
	public static int pressCount = 0;    
	public static int multiPressCount = 0;
	public static boolean anySwitchOn = false;
	public static boolean allSwitchesOn = false; 
	public static boolean blinkOn = false;    
	public static boolean pacManBlinkOn = false;    
	public static boolean unusedFlag = false;
	public static void resetGlobals() {    								        
		baseIndex = -1;
		buttonCount = 0;
		countdownActive = false;
		pressCount = 0;
		multiPressCount = 0;
    }
	
	public void clearState() {
		if (kind == 0) {
			on = false;
		} else {
			fired = false;
		}
	}
	
	public static void updateAllSwitches() {   		
		allSwitchesOn = true;
		for (int i = 0; i < 4; i++) {
			if (!switchOn[i]) {
				allSwitchesOn = false;
				break;
			}
		}
	}   
	public static void updateAnySwitch() {   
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
	public static void applyFrames(int mode) {
		activeStep = -1;
    	if (mode == 2) {
    		
    	} else {
    		for (int i = 0; i < frameTable.length; i++) {			 
				((GameCanvas) Game.current).setAnimation(stepSprite[i], blendMode, frameTable[i]);
			}
			stepSprite0 = SysUtil.nextId();
			stepSprite1 = SysUtil.nextId();
			stepSprite2 = SysUtil.nextId();
			((GameCanvas) Game.current).setAnimation(stepSprite0, blendMode, stepFrame0);
			((GameCanvas) Game.current).setAnimation(stepSprite1, blendMode, stepFrame1); 		
			((GameCanvas) Game.current).setAnimation(stepSprite2, blendMode, stepFrame2); 
		}		
	}
	public void handlePress(Body player, int value) {
		if (multiButton) {
			if (countdownActive && !fired) {
				fired = true;
				multiPressCount++;
				if (multiPressCount == 8) {		
					display.queueMessage(Message.timed(((GameCanvas) host).getText(93), 1500));
		            host.getBoard().finishSequence();         
		        } else {
		        	// shows how many presses are still missing
		        	display.queueMessage(Message.timed(new StringBuffer().append(8 - multiPressCount).append(" ").append(((GameCanvas) host).getText(94)).append(".").toString(), 2000));		                
                }						
			}
		} else if (!fired && kind == 1) {
	        fired = true;
	        pressCount++;
	        if (pressCount == 2) {	            
	            host.getBoard().raiseMultiplier();       
	            activeStep = 0;           	            
	            display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(90)).append("2").toString(), 1500));
	        }  
	        if (code == 1) {
                 buttonBits |= 1;                 
            } else { 
                 buttonBits |= 2; 	                 		               
            }											
		} else if (kind == 0) {			
			if (SysUtil.currentTimeMillis() - lastPressTime > 100) {				
				lastPressTime = SysUtil.currentTimeMillis();
				// bit 1: pac switch, bit 2: man switch
				if (on) {
					on = false;					                                               
					switchBits &= (code == 10 ? 1 : 2);
				} else {
					on = true;					                                                 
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
	public void handleInput(Body player, int value) {
		if (display.getMode() == 2) {
			handlePress(player, value);
		} else {
			handleSwitch(player, value);    		
		}
	}
	public void handleSwitch(Body player, int value) {
		long currentTime = SysUtil.currentTimeMillis();
        
        lastTickTime = SysUtil.currentTimeMillis();
		
		if (kind == 0) {
	        if (code == 5) {
	            if (currentTime - lastRedTime < pressCooldown) {
	                return;
	            }
	            lastRedTime = lastPressTime;
	        }
	        if (code == 7) {
	            if (currentTime - lastCyanTime < pressCooldown) {
	                return;
	            }
	            lastCyanTime = lastPressTime;
	        }
	        if (code == 8) {
	            if (currentTime - lastOrangeTime < pressCooldown) {
	                return;
	            }
	            lastOrangeTime = lastPressTime;
	        }
	        if (code == 6) {
	            if (currentTime - lastPinkTime < pressCooldown) {
	                return;
	            }
	            lastPinkTime = lastPressTime;
	        }
	        if (currentTime - lastPressTime > 800) {
	        	lastPressTime = SysUtil.currentTimeMillis();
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
	                    int t1 = MessageOverlay.scaleByLevel(25250);
	                    player.addScore(t1);
	                    display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(77)).append(" +").append(SysUtil.formatNumber(t1)).toString(), 1000));
	                    
	                    if (on) {
	                    	switch (onCount) {
								case 2:	
		                    		int t2 = MessageOverlay.scaleByLevel(120000);		                    		
		                    		player.addScore(t2);
		                    		display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(85)).append(" +").append(SysUtil.formatNumber(t2)).toString(), 2000));	
									break;
								case 3:
									int t3 = MessageOverlay.scaleByLevel(200000);
									player.addScore(t3);
		                    		display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(84)).append(" +").append(SysUtil.formatNumber(t3)).toString(), 2000));	
									break;
							}
	                    }
	                  
	                    break;
	                case 9:
	            		if (host.getBoard().isSwitchPairReady()) {
	            			display.queueMessage(Message.timed(((GameCanvas) host).getText(91), 2000));
			        	}
	            		break;
	                case 10:
	               		if (host.getBoard().isSwitchPairReady()) {
	               			display.queueMessage(Message.timed(((GameCanvas) host).getText(91), 2000));
				        }
	               		break;
	                default:			
	                	int t2 = MessageOverlay.scaleByLevel(85000);
	                    player.addScore(t2);
	                    display.queueMessage(Message.popup(new StringBuffer().append(((GameCanvas) host).getText(89)).append(" +").append(SysUtil.formatNumber(t2)).toString()));    
	            	    break;	                      
	            }								               				      
	        }
		} else {
			if (!fired) {
				switch (code) {
					case 0:
					case 1:
					case 2:
						if (activeStep == -1) {
							
				            host.getBoard().raiseMultiplier();       
				            activeStep = 0;
				            display.setStage(2);
				            display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(90)).append(" 2").toString(), 2000));
				            
						} else if (activeStep == 0) {
							
				            host.getBoard().raiseMultiplier();       
				            activeStep = 1;
				            display.setStage(4);
				            display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(90)).append(" 4").toString(), 2000));            
				            
						} else if (activeStep == 1) {
					
				            host.getBoard().raiseMultiplier();       
				            activeStep = 2;
				            display.setStage(8);
				            display.queueMessage(Message.timed(new StringBuffer().append(((GameCanvas) host).getText(90)).append(" 8").toString(), 2000));            
				            
						}
						break;
				}
				
				fired = true;								
			}
		}
		
	}  
	public void setFired(boolean fired) {	
		this.fired = fired;
	}
	private static int stepFrame0 = 5, stepFrame2 = 7;
	public void reset() {
		super.reset();  
		display.setStage(1);
		activeStep = -1;		
		lastTickTime = -1;   			
    	on = false;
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
				if (countdownActive && !fired && code != -1) {
					((GameCanvas) host).setAnimation(multiButtonSprite, blendMode, 4);
					((GameCanvas) host).setFrame(multiButtonSprite, code - 1);
					((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, multiButtonSprite, -offsetX, -offsetY, 0);
				}	
			} else {
				if (code != -1) {
					((GameCanvas) host).setAnimation(buttonSprite, blendMode, code - 1);
					((GameCanvas) host).setFrame(buttonSprite, fired ? 1 : 0);
					((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, buttonSprite, -offsetX, -offsetY, 0);
				}
			}
		}
	}
	public void paintSwitch(Graphics graphics, int offsetX, int offsetY) {
		if (kind == 0) {
	        int sprite = 0;			        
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
	            MessageOverlay.trailSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);
	        } else {	            
				if (code >= 5 && code < 9) {
		            if (anySwitchOn) {	      
		            	if (blinkOn) {		            		
		                    MessageOverlay.trailSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);	
		                }
		            }         
		        }   
				if (code == 9 || code == 10) {
		      		if (pacManBlinkOn) {          			
		      			if (blinkOn) {		      				
		                    MessageOverlay.trailSprites[sprite].draw(graphics, -offsetX, -offsetY, 0);	
		                }
		            }		    
				}
	        }	                      
	    } else { 
	    
	        switch (activeStep) {
	        	case -1:					
					break;
				case 0:  					
					((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, stepSprite0, -offsetX, -offsetY, 0);
					break;					
				case 1:   					
					((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, stepSprite1, -offsetX, -offsetY, 0);
					break;
				case 2:					
					((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, stepSprite2, -offsetX, -offsetY, 0);
					break;							
	        }
	        if (fired){
	        	((GameCanvas) host).updateAnimation(stepSprite[slot], ((GameCanvas) host).getTime());	 	
	        	((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, stepSprite[slot], -offsetX, -offsetY, 0);
	        	switch (code) {
	        		case 3: MessageOverlay.trailSprites[cherrySprite].draw(graphics, -offsetX, -offsetY, 0); break;
					case 4: MessageOverlay.trailSprites[pacdotSprite].draw(graphics, -offsetX, -offsetY, 0); break;				
					case 11: MessageOverlay.trailSprites[extraCherrySprite].draw(graphics, -offsetX, -offsetY, 0); break;	
				}
			} else {
				((GameCanvas) host).drawAnimation(graphics, MessageOverlay.trailSprites, stepSprite[slot], -offsetX, -offsetY, 0);
			}                
		}				  				
	}		
	
	public static void clearSwitches() {
		for (int i = 0; i < 4; i++) {
			switchOn[i] = false;
		}
	}
}
