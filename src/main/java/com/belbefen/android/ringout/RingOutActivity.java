/*
 * Shows a dial pad that places calls through RingOutAgent and lets the user add the typed number
 * to contacts. Soft key taps and hardware keys alike reach RingOutKeyListener as key events, which
 * edits the digits field, starts calls, and handles delete and back; afterTextChanged then
 * re-syncs the call, contact and backspace buttons. buildLayout must run before any handler
 * because it binds mDigits and every button, and it runs again on restart after an orientation
 * change while keeping the typed text. The tone generator exists only between onResume and
 * onPause, so tone playback checks it for null.
 */
package com.belbefen.android.ringout;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.GetAppLogTASK;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.DeviceUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.NetworkUtils;
import com.belbefen.android.utils.ToneGeneratorUtils;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

public class RingOutActivity extends EasiioActivity 
	implements TextWatcher,
			   View.OnClickListener,
			   View.OnLongClickListener {
		
    private static final String TAG = "[EASIIO] RingOutActivity";
	
    /** Key tone length and relative volume. */
    private static final int TONE_LENGTH_MS = 100;
    private static final int TONE_RELATIVE_VOLUME = 30;
    
	/**
	 * Serves both as the key listener's accepted character set and as the set the delete key scans
	 * for, so a character added here becomes typeable and deletable at once.
	 */
	private static final char[] DIAL_CHARS = { '+','0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
	
    // The entered phone number.
    private EditText mDigits;
    
    // The Call button is used to initiate an outgoing call.
    private ImageButton mBtnCall;

    // The user button is used to create or update a contact.
    private ImageButton mBtnUser;
    
    // The Backspace key is used to backspace a digit in the number field.
    private ImageButton mBtnBackspace;
    
    /**
     * this ImageButton that top left corner of activity,
     * when clicked it finishes this activity
     */
    private ImageButton mBtnBack;
    private ImageButton mBtnMenu;
    
    /*member variable that for store curDisplayOrientation*/
    private int mDisplayOrientation;
    
    /** Set to true when the user is in in a call. */
    private boolean mCallActive;

    // In the current design, the latest number of success call should be write into the edit text
    private String mLastSuccessNumber;
    
    private ToneGeneratorUtils mToneGenerator;
    
    // determine key tone play state
    private boolean mKeyTonesEnabled;
    
	private RingOutAgent mRingOutAgent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	MarketLog.i(TAG, "OnCreate...");
    	
    	mCallActive = false;
    	
    	// Read before buildLayout because isCallBtnClickable, called there, depends on it.
    	mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(this);
    	
    	buildLayout(DeviceUtils.getDisplayOrientation(this));
    
    	// Create RingOutAgent instance
    	mRingOutAgent = new RingOutAgent(this);
    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MarketLog.i(TAG, "onResume...");
    	// Baidu Mobile Statistics
    	StatService.onResume(this);
    	
    	// Re-read on each resume, since a call made elsewhere may have changed the last number
    	// since onCreate.
    	mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(this);
    	mBtnCall.setClickable(isCallBtnClickable());
    	
    	// The default of 1 treats a missing setting as tones enabled; any nonzero value enables
    	// them.
    	mKeyTonesEnabled = 0 != android.provider.Settings.System.getInt(
                getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1);
    	if (mKeyTonesEnabled) {
    		mToneGenerator = new ToneGeneratorUtils(this, AudioManager.STREAM_SYSTEM, TONE_RELATIVE_VOLUME);
        }
    	
    	
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
		int currentOrientation = DeviceUtils.getDisplayOrientation(this);
		// Rebuilding only on a real change avoids resetting the views, since buildLayout
		// re-inflates everything.
		if(currentOrientation != mDisplayOrientation) {
			buildLayout(currentOrientation);
		}

	}

    public void onPause() {
    	super.onPause();
    	MarketLog.i(TAG, "onPause...");
    	// Baidu Mobile Statistics
    	StatService.onPause(this);
    	
    	// Releasing here pairs with the creation in onResume, so a generator is never held while
    	// the activity is in the background.
    	if (mToneGenerator != null) {
    		mToneGenerator.destroy();
            mToneGenerator = null;
        }
    	
    }
    
    public void finish()  {
    	super.finish();
    	// Both the back button and the hardware back key go through this override, so every exit
    	// plays the slide-out animation.
    	overridePendingTransition(R.anim.keep_position, R.anim.slide_out_bottom);
    }
    
   
    @Override
    public void onDestroy() {
    	MarketLog.i(TAG, "onDestroy...");
    	super.onDestroy();
    	
    	// Guards a teardown path where onPause has not already released the generator; the null
    	// check makes the double release harmless.
    	if (mToneGenerator != null) {
    		mToneGenerator.destroy();
    		mToneGenerator = null;
    	}
    	
        leakCleanUpRootView();
    	
    }
    
    private void buildLayout(int currentDisplayOrientation) {
    	
    	// Inflate the dialpad as the content view
    	setContentView(R.layout.ringout_layout);
    	
    	
    	mDisplayOrientation = currentDisplayOrientation;
    	
    	// On the first call mDigits is still null and the text starts empty; on a rebuild mDigits
    	// still points at the old view here, because findViewById has not run yet, so its text can
    	// be carried over.
    	String old_number = "";
    	if(null != mDigits) {
    		old_number = mDigits.getText().toString();
    	}
    	
    	// Load up the resources for the text field at the head
    	mDigits = (EditText) findViewById(R.id.digits);
    	// append old number if the mDigits not empty
    	mDigits.getEditableText().append(old_number);
    	// always set cursor to end when fresh the mDigits
    	Selection.setSelection(mDigits.getEditableText(), mDigits.length());
    	
    	// in order not invoke soft keyboard
    	mDigits.setKeyListener(new RingOutKeyListener());
    	// With the view unfocusable, key events arrive only through injectKeyEvent, never from the
    	// framework.
    	mDigits.setFocusable(false);
    	mDigits.addTextChangedListener(this);
    	
    	// Load up the resource of the button backspace;
    	mBtnBackspace = (ImageButton) findViewById(R.id.button_backspace);
    	mBtnBackspace.setOnClickListener(this);
    	// The backspace and contact buttons start enabled only when text was carried over, for
    	// example "123" kept across a rotation; afterTextChanged keeps them in sync afterwards.
    	mBtnBackspace.setClickable(mDigits.length() != 0);
    	
    	mBtnBackspace.setOnLongClickListener(this);
    	mBtnBackspace.setLongClickable(mDigits.length() != 0);
    	
    	mBtnBackspace.setEnabled(mDigits.length() > 0);
    	
    	
    	mBtnCall = (ImageButton) findViewById(R.id.button_call);
    	mBtnCall.setOnClickListener(this);
    	mBtnCall.setClickable(isCallBtnClickable());

        //set user add btn
        mBtnUser = (ImageButton) findViewById(R.id.button_add_contact);
        mBtnUser.setOnClickListener(this);
        mBtnUser.setClickable(mDigits.length() != 0);
        mBtnUser.setEnabled(mDigits.length() > 0);
    	
    	mBtnBack = (ImageButton) findViewById(R.id.button_back);
    	mBtnBack.setVisibility(View.VISIBLE);
    	mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
    	
    	mBtnMenu = (ImageButton) findViewById(R.id.button_little_menu);
    	mBtnMenu.setVisibility(View.INVISIBLE);
    	
    	// add listener for all of the dial soft keys
    	findViewById(R.id.one).setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.star).setOnClickListener(this);
        findViewById(R.id.pound).setOnClickListener(this);
        
        // Zero alone also gets a long-click listener, because a long press on it types '+'.
        View zero = findViewById(R.id.zero);
        zero.setOnClickListener(this);
        zero.setOnLongClickListener(this);
        
    }
    
    private void setBtnBackspace() {
    	// Called from afterTextChanged, so every edit path, including clear and setText, updates
    	// the backspace button state.
    	boolean hasDigits = mDigits.length() != 0;
    	mBtnBackspace.setClickable(hasDigits);
    	mBtnBackspace.setEnabled(mDigits.length() > 0);
    	mBtnBackspace.setLongClickable(mDigits.length() != 0);
    }
    
	/**
	 * should call btn clickable when text len large than 0 or exist last call success record
	 * @return true -- call btn enable 
	 */
	private boolean isCallBtnClickable(){
		// For example, with empty digits and a last number of "555" this returns true; pressing
		// call then fills in "555" instead of dialling.
		return (mDigits.length() != 0 || !TextUtils.isEmpty(mLastSuccessNumber));
	}
	
    /**
     * invoke the system key event processor
     * @param keyCode the key code of the key 
     */
    private void injectKeyEvent(int keyCode) {
    	// Sends the event straight to RingOutKeyListener.onKeyDown, so soft keys take the same
    	// path as hardware keys without going through the view's dispatch.
    	mDigits.getKeyListener().onKeyDown(mDigits, mDigits.getEditableText(),
                keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    	
    }
    
	/**
	 * should dial sound when click dial key
	 * @param tonePlayed the ToneGenerator constant for the tone to play. 
	 *  See the documentation for TONE_* for a list of acceptable tone values.
	 *  @param durationMs the duration of the tone.
	 */
	private void playTone(View view, int tonePlayed, int durationMs) {
	    // The view argument is not used; the tone is skipped when tones are off, when the
	    // generator was released in onPause, or when the ringer is silent or on vibrate.
	    if (mKeyTonesEnabled && mToneGenerator != null) {
	    	final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final int ringerMode = audioManager.getRingerMode();
            if ((ringerMode != AudioManager.RINGER_MODE_SILENT)
               && (ringerMode != AudioManager.RINGER_MODE_VIBRATE)) {
	    	    mToneGenerator.playTone(tonePlayed, durationMs);
            }
	    }
	}
	
    /**
     * Effects to be triggered by changes to the digits box
     */
    public void afterTextChanged(Editable input) {
    	// Every change to the field, typed or programmatic, lands here, so the button states
    	// cannot drift from the field's contents.
    	mBtnCall.setClickable(isCallBtnClickable());
    	
    	mBtnUser.setClickable(mDigits.length() != 0);
        mBtnUser.setEnabled(mDigits.length() > 0);
    	
    	setBtnBackspace();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        // Do nothing
    }

    public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
        // Do nothing
    }
    
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.button_back: {
			finish();
			break;
		}
		case R.id.one: {
		       // Each digit tap runs the same steps in order: haptic feedback, a 100 ms DTMF tone,
		       // then the key event that edits the field.
		       view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		       playTone(view, ToneGenerator.TONE_DTMF_1, TONE_LENGTH_MS);
		       injectKeyEvent(KeyEvent.KEYCODE_1);
		       break;
			}
		case R.id.two: {
			   view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			   playTone(view, ToneGenerator.TONE_DTMF_2, TONE_LENGTH_MS);
			   injectKeyEvent(KeyEvent.KEYCODE_2);
			   break;
			}
		case R.id.three: {
		    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		    	playTone(view, ToneGenerator.TONE_DTMF_3, TONE_LENGTH_MS);
		    	injectKeyEvent(KeyEvent.KEYCODE_3);
		    	break;
			}
		case R.id.four: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_4, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_4);
	    	break;
		}
		case R.id.five: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_5, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_5);
	    	break;
		}
		case R.id.six: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_6, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_6);
	    	break;
		}
		case R.id.seven: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_7, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_7);
	    	break;
		}
		case R.id.eight: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_8, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_8);
	    	break;
		}
		case R.id.nine: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_9, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_9);
	    	break;
		}
		case R.id.star: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_S, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_STAR);
	    	break;
		}
		case R.id.zero: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_0);
	    	break;
		}
		case R.id.pound: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	playTone(view, ToneGenerator.TONE_DTMF_P, TONE_LENGTH_MS);
	    	injectKeyEvent(KeyEvent.KEYCODE_POUND);
	    	break;
		}
		case R.id.button_backspace: {
	    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    	injectKeyEvent(KeyEvent.KEYCODE_DEL);
	    	break;
		}
		case R.id.button_call: {
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// Maybe there are space in dial number of mDigits,
			// if there are, should remove them at first;
			String phoneNum = mDigits.getText().toString().replaceAll(" ", "");
			String log = "User pressed Call soft btn; phone num: " + phoneNum;
			MarketLog.i(TAG, log);
			injectKeyEvent(KeyEvent.KEYCODE_CALL);
			break;
             }
             case R.id.button_add_contact: {
                 view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                 String phoneNum = mDigits.getText().toString();
                 String log = "User pressed User soft btn; phone num: " + phoneNum;
                 MarketLog.i(TAG, log);
                 // The contact check uses the field's text as typed, spaces included.
                 judgePersonalContact();
                 break;
            }
		default: break;
		}
	
	}
	
	// long click: zero types '+', backspace clears the number
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, so no ordinary click follows when the finger
		// lifts; other views return false and keep normal click handling.
		boolean handled = true;
		switch(view.getId()) {
		case R.id.zero: {
	    	// The tone lasts three times the normal length, 3 × 100 = 300 ms, marking the long
	    	// press before '+' is inserted; '+' is in DIAL_CHARS, so the listener accepts it.
	    	playTone(view, ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS * 3);
	    	injectKeyEvent(KeyEvent.KEYCODE_PLUS);
	    	break;
		}
		case R.id.button_backspace: {
			// Clearing fires afterTextChanged, which disables the backspace button;
			// setPressed(false) then drops the pressed look it would otherwise keep.
			mDigits.getEditableText().clear();
			mBtnBackspace.setPressed(false);
			break;
		}
		default: {
			handled = false;
			break;
			}
		}
		
		return handled;
	}
	
	
   /**
    * callback method after call agent start
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   MarketLog.i(TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode="
		        + resultCode + ",...)");
	   
       super.onActivityResult(requestCode, resultCode, data);
       
       // Only results for the request code used for ring-out calls are handled; any other result
       // leaves mCallActive unchanged.
       if(requestCode == EasiioConstants.ACTIVITY_REQUEST_CODE_RINGOUT_CALL) {
	       mCallActive = false;
	        // Any code other than RINGOUT_RESULT_FAIL counts as success and refreshes the last
	        // number, but only RINGOUT_RESULT_OK also clears the typed digits; other success codes
	        // leave them in place.
	        if(resultCode != EasiioConstants.RINGOUT_RESULT_FAIL) {
	        	MarketLog.i(TAG, "onActivityResult():  Call Success");
	    		mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(this);
	        	if(resultCode == EasiioConstants.RINGOUT_RESULT_OK) {
	        		mDigits.getText().clear();
	        	}
	        }
       }
   }
 
   /*  The method use to judge the Personal Contact is exist or not */
    private void judgePersonalContact() {
        String inputNumber = mDigits.getText().toString();
        // The binding's hasContact flag chooses the dialog: an existing contact only gets an
        // informational alert, otherwise the user is offered create, add-to-existing or cancel.
        ContactBinding binding = ContactsUtils.bindContactByNumber(this, inputNumber);
        
        if(binding.hasContact) {
            showExistingDialog(binding);
        } else {
            showAddContactDialog(binding);
        }
       
    }

    private void showExistingDialog(final ContactBinding binding) {
        String str = getResources().getString(R.string.contact_exists);
        // The message is formatted from the matched contact's display name and the number as
        // stored in the binding.
        String mess = getResources().getString(R.string.contact_exists_message, binding.displayName, binding.originalNumber);
        DialogUtils.showEasiioAlertDialog(this, str, mess);
    }
    
    private void showAddContactDialog(final ContactBinding binding) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_create_new_contact_layout, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        final EasiioAlertDialog dialog;
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setContentView(v);
        builder.setTitle(binding.originalNumber);
        dialog = builder.create();
        // The buttons are looked up on the built dialog, so create() must run before any listener
        // can be attached.
        Button createNewBtn = (Button) dialog.findViewById(R.id.button_create_new_contact);
        createNewBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                try{
                    // The dialog is dismissed before launching, and a missing contacts activity is
                    // only logged, so the dial pad stays usable.
                    startActivity(ContactsUtils.getCreateNewContactIntent(RingOutActivity.this, 
                            null, binding.originalNumber)); 
                }catch(ActivityNotFoundException e) {
                    MarketLog.e(TAG, "create new contact start activity error: " + e.toString());
                }                
            }
        });

        Button addExistingBtn=(Button) dialog.findViewById(R.id.button_add_to_existing);
        addExistingBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    startActivity(ContactsUtils.getAddToContactIntent(RingOutActivity.this, binding.originalNumber));
                } catch(ActivityNotFoundException e) {
                    MarketLog.e(TAG, "add to exsiting contact start activity error: " + e.toString());
                }
                
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                
            }
        });
        dialog.show();
        // The width is set only after show(), once the dialog window exists.
        DialogUtils.setDialogWidth(this, dialog);
    }
    
    /*  Key listener of the digits field: accepts dial characters only and
         handles the call, back and delete keys itself.
    */
     private class RingOutKeyListener extends NumberKeyListener {
        
         @Override
         public int getInputType() {
            // TYPE_NULL tells the input system this field has no text input type, which keeps the
            // soft keyboard from opening for it.
            return InputType.TYPE_NULL;
        }
         
         @Override
         protected char[] getAcceptedChars(){
             return DIAL_CHARS;
         }
         
         @Override
         public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event){
             
             // Always returns true, so every key reaching this listener is treated as handled,
             // including codes the default branch leaves unchanged.
             switch(keyCode) {
             case KeyEvent.KEYCODE_CALL:
             case KeyEvent.KEYCODE_ENTER: {
                 String phoneNum = mDigits.getText().toString();
                 // special code that collects the application log
                 if(phoneNum.equals("*7880078801#")) {
                     GetAppLogTASK task = new GetAppLogTASK(RingOutActivity.this);
                     task.execute();
                     // This break exits the switch, so the fixed number is never dialled and stays
                     // in the field.
                     break;
                 }

                 if(!mCallActive) {
                     if (mDigits.length() != 0) {
                         // Without the service being reachable, an error dialog is shown and no
                         // call is attempted; mCallActive stays false, so the user can retry.
                         if(!NetworkUtils.isEasiioAvailable(RingOutActivity.this)) {
                             DialogUtils.showEasiioAlertDialog(RingOutActivity.this, 
                                 R.string.call_error_title, 
                                 R.string.call_error_message_network_error);
                             break;
                         }
                         String log = "Start RO Agent: " + phoneNum;
                         MarketLog.i(TAG, log);
                         // mCallActive takes the agent's return value, so a call that fails to
                         // start leaves the call key usable.
                         mCallActive = mRingOutAgent.call(phoneNum, null, true, 0);
                     } else {
                         mLastSuccessNumber = EasiioProviderHelper.getLastCallNumber(RingOutActivity.this);
                         mDigits.setText(mLastSuccessNumber);
                         mDigits.setSelection(mDigits.length());
                     }
                 }
                 break;
             }
             case KeyEvent.KEYCODE_BACK: {
                 finish();
                 break;
             }
             case KeyEvent.KEYCODE_DEL: {
                 Editable editable = mDigits.getEditableText();
                 int i = editable.length() - 1;
                 // remove the last dial character and everything after it
                 outer:
                 for (; i >= 0; i--) {
                     for (char c : DIAL_CHARS) {
                         if (editable.charAt(i) == c) {
                             editable.delete(i, editable.length());
                             break outer;
                         }
                     }

                 }
                 // If i fell below zero, no dial character was found and the whole field is
                 // cleared; otherwise the text is set again and the cursor is placed at the end.
                 if (i < 0) {
                     editable.clear();
                 } else {
                     mDigits.setText(editable.toString());
                     mDigits.setSelection(mDigits.length());
                 }
                 break;
                }
             default: {
                 // NumberKeyListener inserts the key's character only if it is among DIAL_CHARS;
                 // resetting the text and moving the cursor to the end means the next digit always
                 // appends.
                 super.onKeyDown(view, content, keyCode, event);
                 mDigits.setText(mDigits.getText().toString());
                 mDigits.setSelection(mDigits.length());
                 break;
                }
             }
         return true;
         }
         
     }
     

}
