/*
 * Turns battery and power broadcasts into one listener callback that carries a state, a plug label
 * and a charge percentage. onReceive picks the state from the intent action. For any action other
 * than battery-changed, it first swaps in the last battery-changed intent so that onBatteryChanged
 * can read the battery extras. onBatteryChanged reports NO_BATTERY when the present flag is false;
 * otherwise it works out the percentage and plug source. Broadcasts are not passed on until a
 * listener is set.
 */
package com.synolio.ezFileManager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor extends BroadcastReceiver {

    /**
     * NO_BATTERY is produced only inside onBatteryChanged; the other five values mirror the five
     * actions handled by onReceive.
     */
    public enum BATTERY_STATE {
        NO_BATTERY,
        BATTERY_CHANGED,
        BATTERY_LOW,
        BATTERY_OKAY,
        POWER_CONNECTED,
        POWER_DISCONNECTED
    }

    public interface OnBetterMonitorListener {
        /**
         * plug is "AC", "USB", "BATTERY" or "no battery"; ratio is a whole percent computed with
         * integer division.
         */
        public void onBetterMonitorListener(BATTERY_STATE state, String plug, int ratio);
    }

    private OnBetterMonitorListener listener = null;

    public void setOnBetterMonitorListener(OnBetterMonitorListener _listener) {
        listener = _listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACTION_BATTERY_CHANGED carries the battery extras; the other actions read the
        // last one, which the system keeps.
        if (!action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
            // Registering a null receiver only returns the current sticky intent and subscribes
            // nothing; if it comes back null the original intent is kept, its present extra
            // defaults to false, and NO_BATTERY is reported.
            Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) intent = battery;
        }
        // Without a listener the event is dropped, though the sticky lookup above has already run.
        if (listener != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {            // 배터리 잔량/상태 변화
                onBatteryChanged(intent, BATTERY_STATE.BATTERY_CHANGED);
            } else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_LOW)) {         // 배터리 부족
                onBatteryChanged(intent, BATTERY_STATE.BATTERY_LOW);
            } else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_OKAY)) {        // 배터리 회복
                onBatteryChanged(intent, BATTERY_STATE.BATTERY_OKAY);
            } else if (action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) {     // 전원이 연결된 상태
                onBatteryChanged(intent, BATTERY_STATE.POWER_CONNECTED);
            } else if (action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) {  // 전원이 해제된 상태
                onBatteryChanged(intent, BATTERY_STATE.POWER_DISCONNECTED);
            }
        }
    }

    /**
     * Dereferences listener without a check, so a direct caller must set a listener first.
     */
    public void onBatteryChanged(Intent intent, BATTERY_STATE state) {
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            // With no battery, the ratio is always reported as a fixed 100.
            listener.onBetterMonitorListener(BATTERY_STATE.NO_BATTERY, "no battery", 100);
            Log.w("BetteryMonitor", ">>>>_ no battery");
        } else {
            // 충전상태
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // The ratio below multiplies before dividing so integer division keeps the percent:
            // level 37 on scale 50 gives 3700 / 50 = 74.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);
            // 배터리 용량
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // 배터리 레벨
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // 현재 배터리 잔량 비율
            int ratio = (level * 100)/scale;

            // "BATTERY" covers unplugged (0) and any plug type other than AC or USB, since only
            // those two are matched.
            String sPlug = "BATTERY";
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC          : sPlug = "AC"; break;
                case BatteryManager.BATTERY_PLUGGED_USB         : sPlug = "USB"; break;
            }
            // 상태 메시지
            String sStatus = "Unknwon status";
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING     : sStatus = "Charging"; break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING  : sStatus = "discharging"; break;
                case BatteryManager.BATTERY_STATUS_FULL         : sStatus = "fully charged"; break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING : sStatus = "not charging"; break;
            }

            StringBuffer message = new StringBuffer();
            message.append("plug_").append(sPlug).append(", ").append("status_").append(sStatus).append(", ").append("ratio_").append(ratio);
            // Forwards the state chosen by onReceive unchanged, together with the plug label and
            // percentage.
            listener.onBetterMonitorListener(state, sPlug, ratio);
        }
    }
}
