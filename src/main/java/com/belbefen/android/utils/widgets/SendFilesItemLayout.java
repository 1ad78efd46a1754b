/*
 * A row for one file being sent, showing its name, a type icon, and a progress bar that advances
 * on a timer rather than on bytes sent. startSend starts a daemon Timer whose task posts SENDING
 * to timeHandler every 100 ms. The handler runs on the thread that built the row, adds 5 to count
 * and caps it at 95. completeSend stops the timer, drops the handler, and sets the bar to 100 on
 * success or 0 on failure. completeSend must be called only once, because it calls removeMessages
 * on timeHandler before setting it to null.
 */
package com.belbefen.android.utils.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.messages.MessageFileUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SendFilesItemLayout extends LinearLayout{

    private ImageView fileTypeView;
    private TextView fileNameView;
    private ProgressBar sendProgressBar;
    
    private Context mContext;
    private String fileName;
    private int fileType;
    private Timer timer;
    /**
     * Simulated progress in percent; startSend does not reset it, so a second send continues from
     * where the first stopped.
     */
    private int count;
    private final static int SENDING = 1;
    
   
    public SendFilesItemLayout(Context context) {
        super(context);
    }
    
    public SendFilesItemLayout(Context context, String fileName, int fileType)
    {
        super(context);
        this.mContext = context;
        this.fileName = fileName;
        this.fileType = fileType;
        count = 0;
        init();
        
    }
    
    
    private void init()
    {
        if(mContext != null)
        {
            inflate(mContext, R.layout.send_files_list_item_layout, this);
            fileTypeView = (ImageView) this.findViewById(R.id.send_files_type_img);
            
            fileNameView = (TextView) this.findViewById(R.id.send_files_name_view); 
            
            sendProgressBar = (ProgressBar) this.findViewById(R.id.send_files_progressBar);
            
            fileNameView.setText(fileName);
            
            fileTypeView.setImageResource(MessageFileUtils.getFileTypeImageResId(fileType));
            
            sendProgressBar.setMax(100);
             
            sendProgressBar.setProgress(0);
            
        }
    }
    
    public void startSend()
    {
        TimerTask taskMessage = new TimerTask() {
            
            public void run() {
                Handler handler = timeHandler;
                // Once completeSend has cleared the handler, ticks still firing on the timer
                // thread post nothing.
                if(handler == null)
                {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = SENDING;
                handler.sendMessage(message);
            }
        };
        
        // The first tick comes after 100 ms and then every 100 ms, so 19 ticks, about 1.9 s, take
        // count from 0 to 95, where it holds until completeSend.
        timer = new Timer(true);
        timer.schedule(taskMessage, 100, 100);
        
    }
    
    public void completeSend(boolean  isSuccess)
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        // Removing queued SENDING messages and clearing the field keep an already posted tick from
        // moving the bar after the final value is set; handleMessage checks the field for the same
        // reason.
        timeHandler.removeMessages(SENDING);
        timeHandler = null;
        if(isSuccess)
        {
            sendProgressBar.setProgress(100);
        }
        else
        {
            sendProgressBar.setProgress(0);
        }
        
    }
    
    /**
     * Declared volatile because the timer thread reads this field while the thread calling
     * completeSend writes it.
     */
    private volatile Handler timeHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case SENDING:
                {
                    if(timeHandler == null)
                    {
                        break;
                    }
                    count += 5;
                    if(count >= 95)
                    {
                        count = 95;
                    }
                    sendProgressBar.setProgress(count);
                    
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
        
    };

}
