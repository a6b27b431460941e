/*
 * Handles PackageInstaller status broadcasts. When the system needs the user's approval, it saves
 * the confirmation intent under "approval_" plus the package, marks the transfer waiting, posts a
 * tap-to-continue notification, and opens the prompt directly only for foreground installs.
 * Success and failure statuses finish the transfer, add a record and post a notification.
 */
package com.prineren.familystore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String name = i.getStringExtra("label"); if (name == null) name = "التطبيق";
        // The session extra, 50 when absent, is both the notification id and the PendingIntent
        // request code.
        int id = i.getIntExtra("session", 50);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent action = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (action != null) {
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String approvalPackage=i.getStringExtra("package");
                if (approvalPackage!=null) Store.prefs(c).edit().putString("approval_"+approvalPackage, action.toUri(0)).apply();
                Transfer.finish(c,i,"waiting",null);
                PendingIntent pending=PendingIntent.getActivity(c,id,action,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                Store.notify(c,id,"موافقة مطلوبة لتثبيت "+name,"اضغط لإكمال التثبيت",pending);
                Store.record(c,"بانتظار الموافقة على تثبيت "+name);
                // The extra defaults to true, so the prompt opens immediately only when the sender
                // set it to false.
                if (!i.getBooleanExtra("background", true)) {
                    try { c.startActivity(action); } catch (Exception ignored) { }
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Transfer.finish(c,i,"success",null);
            Store.record(c,"تم تثبيت "+name);
            Store.notify(c,id,"تم تحديث "+name,"الإصدار الجديد جاهز للاستخدام",null);
        } else {
            Transfer.finish(c,i,"failed","حالة أندرويد "+status);
            Store.record(c,"لم يكتمل تثبيت "+name+" ("+status+")");
            Store.notify(c,id,"تعذر تثبيت "+name,"افتح المتجر وحاول مجددًا",null);
        }
    }
}
