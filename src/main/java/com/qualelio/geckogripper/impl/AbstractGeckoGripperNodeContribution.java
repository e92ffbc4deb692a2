/*
 * Base class for URCap node contributions that draws shared logos, shows timed status messages and
 * polls a gripper client's connection state. The constructor loads the three status icons. setView
 * then sets the logos, runs the subclass hooks, hides the message label and creates the shared
 * daemon timer. Both showMessages and trackConnectionState schedule work on that timer, so they
 * schedule nothing until setView has run. Each timer task hands its UI work to the AWT event
 * thread through EventQueue.invokeLater, and closeTimer cancels the timer together with every task
 * on it.
 */
package com.qualelio.geckogripper.impl;

import com.qualelio.geckogripper.client.GeckoGripperClient;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.qualelio.geckogripper.util.enums.OperationResult;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.DefaultValuesHolder;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

public abstract class AbstractGeckoGripperNodeContribution {
	
    protected static final String EMPTY_STRING = "";
    
    /**
     * Loaded once in the constructor; ImageIO.read may return null for a file it cannot decode, so
     * showMessages checks each icon before use.
     */
    private BufferedImage successMessageIcon;
    private BufferedImage errorMessageIcon;
	private BufferedImage warningMessageIcon;
    
    protected final DataModel model;
    protected final URCapAPI api;
    
	/**
	 * Null until setView creates it; the scheduling methods check for null instead of failing.
	 */
	protected Timer uiTimer;
    /**
     * Kept so that a newer message can cancel the pending clear of an older one.
     */
    protected TimerTask clearMessagesTask;
    
    protected DefaultValuesHolder defaultValuesHolder;

    public AbstractGeckoGripperNodeContribution(URCapAPI api, DataModel model) {
        this.model = model;
        this.api = api;
        this.defaultValuesHolder = new DefaultValuesHolder();
        // Icons load eagerly, so a missing resource makes construction throw
        // GeckoGripperRuntimeException.
        loadMessagesIcons();
    }
    
    /**
     * setView calls these three in this order, after the logos are set and before the timer
     * exists.
     */
    protected abstract void setImages();
    protected abstract void setLabels();
    protected abstract void setInputs();
    
    /**
     * Called on the event thread on every 500 ms poll, not only when the state changes, so they
     * must tolerate repeated calls.
     */
    protected abstract void handleConnecting();
    protected abstract void handleConnected();
    protected abstract void handleDisconnected();
    
    protected abstract LabelComponent getOnRobotLogoComponent();
    protected abstract LabelComponent getGeckoGripperLogoComponent();
    protected abstract LabelComponent getMessageLabelComponent();
    
    protected abstract UnitMode getUnitMode();
    
    public abstract GeckoGripperClient getClient();
    
    private void loadMessagesIcons() {
    	try {
    		successMessageIcon = getImage("success.png");
    		errorMessageIcon = getImage("error.png");
    		warningMessageIcon = getImage("warn.png");
		} catch (IOException e) {
			throw new GeckoGripperRuntimeException("Can't load an image", e);
		}
	}
    
    private void setLogos() {
    	try {
        	getGeckoGripperLogoComponent().setImage(getImage("gripper-design-catapult.png"));
        	getOnRobotLogoComponent().setImage(getImage("perception_logo_small.png"));
		} catch (IOException e) {
			throw new GeckoGripperRuntimeException("Can't load an image", e);
		}
    	
    }
    
    // Hides the message label after the configured delay, on the UI thread
    private void scheduleClearMessages() {
    	
    	// Does nothing until setView has created the timer. An earlier clear task is cancelled, so
    	// each message shows for the whole delay.
    	if (uiTimer != null) {
        	
        	if (clearMessagesTask != null) {
        		clearMessagesTask.cancel();
        	}
        	clearMessagesTask = new TimerTask() {
    	           public void run() {
    	               EventQueue.invokeLater(new Runnable() {
    	                   @Override
    	                   public void run() {
    	                	   clearMessages();
    	                   }
    	               });
    	           }
    	    };

    	    uiTimer.schedule(clearMessagesTask, PropertiesHolder.getDefaultValueInteger("action.completed.message.delay"));
        	
        }
    	
    }
    
    protected BufferedImage getImage(String filename) throws IOException {
    	String imagePath = "/com/qualelio/geckogripper/impl/img/" + filename;
    	// getResource yields null for a missing file, and ImageIO.read then throws
    	// IllegalArgumentException rather than IOException.
    	return ImageIO.read(getClass().getResource(imagePath));
    }
    
    protected void showMessages(OperationResult status, String message) {
    	
    	LabelComponent label = getMessageLabelComponent();
    	
    	if (label != null) {
        	
    		// Clearing first keeps an old icon from staying when the new status has no icon.
    		label.setImage(null);
    		label.setText(message);
    		
    		// A null status throws NullPointerException here, after the text has already been set.
    		switch(status) {
    			case SUCCESS:
    				if (successMessageIcon != null) { 
    					label.setImage(successMessageIcon);
    				}
    				break;
    			case ERROR:
    				if (errorMessageIcon != null) { 
    					label.setImage(errorMessageIcon);
    				}
    				break;
				case WARN:
					if (warningMessageIcon != null) { 
						label.setImage(warningMessageIcon);
					}
					break;
				default:
					break;
    		}
    		
    		if (!label.isVisible()) {
    			label.setVisible(true);
    		}
    		
    		// Each message restarts the countdown; with a 3000 ms delay, a second message shown 1
    		// s after the first stays visible 3 s from its own call.
    		scheduleClearMessages();
    		
    	}
    }
    
    protected void clearMessages() {
    	
    	LabelComponent label = getMessageLabelComponent();
    	
    	if (label != null) {
    		label.setText(EMPTY_STRING);
    		label.setImage(null);
    		if (label.isVisible()) {
    			label.setVisible(false);
    		}
    	}
    }
    
    // Polls the client's connection state every 500 ms and dispatches to the matching handler on the UI thread
    protected void trackConnectionState() {

        if (uiTimer != null) {

        	// Delay 0 runs the first poll at once, then about every 500 ms. Only the three listed
        	// states trigger a handler, so any other value, or null, does nothing.
        	uiTimer.schedule(new TimerTask() {
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                        	ConnectionState connectionState = getClient().getConnectionState();
                        	if (ConnectionState.DISCONNECTED.equals(connectionState)) {
                               handleDisconnected();
                            }
                            if (ConnectionState.CONNECTING.equals(connectionState)) {
                               handleConnecting();
                            }
                            if (ConnectionState.CONNECTED.equals(connectionState)) {
                               handleConnected();
                            }
                        }
                    });
                 }
		     }, 0L, 500L);

        }
    }
    
    protected void setView() {
    	
    	setLogos();
    	setImages();
    	setLabels();
    	setInputs();
    	
    	clearMessages();
    	
    	// Daemon timer, so its thread alone does not keep the JVM running.
    	uiTimer = new Timer(true);
    }
    
    protected void closeTimer() {
    	if (uiTimer != null) {
    		// Afterwards uiTimer still references the cancelled Timer, which throws
    		// IllegalStateException if a task is scheduled on it.
    		uiTimer.cancel();
    	}
    }
    
}
