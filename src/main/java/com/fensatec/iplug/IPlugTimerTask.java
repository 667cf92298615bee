/*
 * Runs once on a timer thread and blocks on its own monitor until another thread sets bTimerCond
 * and calls notify. It then sends WIFI_AP_CONFIRM to the handler if bTimerApStart is set, or
 * otherwise FIRMWARE_VERSION_UP if bTimerFirmVer is set.
 */
package com.fensatec.iplug;

import android.os.Handler;
import android.os.Message;

import com.fensatec.iplug.param.IPlugConst;

import java.util.TimerTask;

public class IPlugTimerTask extends TimerTask{

    public Boolean bTimerCond = false;
    public Boolean bTimerApStart = false;
    public Boolean bTimerFirmVer = false;
    private Handler handler = null;

    public IPlugTimerTask(Handler mHandler){
        handler = mHandler;
    }

    @Override
    public void run() {
        synchronized(this){
            while(!bTimerCond){
                try{
                    wait();
                }
                catch(InterruptedException err){
                    // Clears the interrupt status and waits again, so only bTimerCond ends the
                    // wait.
                    Thread.interrupted();
                }
            }
        }

        try{
            if (bTimerApStart) {
                Message msgApStart = new Message();
                msgApStart.what = IPlugConst.WIFI_AP_CONFIRM;
                handler.sendMessage(msgApStart);
            } else if (bTimerFirmVer) {
                Message msgFirmVer = new Message();
                msgFirmVer.what = IPlugConst.FIRMWARE_VERSION_UP;
                handler.sendMessage(msgFirmVer);
            }

            Thread.sleep(10);
        }
        catch(InterruptedException err){
        }
    }
}
