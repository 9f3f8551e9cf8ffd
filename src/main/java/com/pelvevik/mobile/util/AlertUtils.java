/*
 * Builds and shows the app's alert, confirm, offline and loading dialogs on top of Android's
 * AlertDialog and Dialog. Most showAlert overloads follow one path: skip everything if the Context
 * is an Activity that is finishing, otherwise configure an AlertDialog.Builder, create the dialog,
 * show it and return it. Otherwise they return null. The re-login dialog is different: it also
 * writes static flags held in several activity classes through resetButtonState, keyed by the
 * simple class name of the Activity passed in. getLoadingDialog builds a dialog without showing
 * it, and sizes it from the screen width that getScreenWidth reads.
 */
package com.pelvevik.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmContactItemActivity;
import com.pelvevik.mobile.activity.EmFeedBackActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmMoreItemActivity;
import com.pelvevik.mobile.activity.EmSignActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;
import com.pelvevik.mobile.activity.PersonalAccountSetActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.widget.EmImageView;

/**
 * 通用提示框和对话框
 * 
 * 
 */
public final class AlertUtils
{
    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private AlertUtils()
    {
    }

    /**
     * 显示新的提示框
     * 
     * @param context
     *            Context
     * @param msg
     *            消息
     * @param title
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, String msg,
            String title)
    {
        // Stays null when the guard below skips the dialog, so callers of every showAlert overload
        // must null-check the result before using it.
        AlertDialog alert = null;
        // The dialog is shown unless the Context is an Activity already finishing. A non-Activity
        // Context, or an Activity still running, passes the guard. For example, calling this from
        // a finishing Activity's callback returns null and shows nothing.
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The plain message overloads all set this same icon. The overloads that take a custom
            // View set no icon.
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(title);
            builder.setMessage(msg);
            // The OK button only cancels the dialog. No cancel listener is set here, so the caller
            // gets no callback when the user closes it.
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
            // The dialog is created and shown in one go. The returned instance is already visible,
            // so a caller can dismiss it later but cannot configure it before it appears.
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示新的提示框
     * 
     * @param context
     *            Context
     * @param msgId
     *            消息
     * @param titleId
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int msgId,
            int titleId)
    {
        // Same flow as the String version, but title and message are resource ids that the builder
        // resolves, so both must be valid string resources.
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(titleId);
            builder.setMessage(msgId);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示新的提示框
     * 
     * @param context
     *            Context
     * @param msgId
     *            消息
     * @param titleId
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int msgId,
            int titleId, DialogInterface.OnClickListener l)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(titleId);
            builder.setMessage(msgId);
            // The caller's listener replaces the built-in cancel handler. If l is null, the button
            // still appears and clicking it still closes the dialog, because AlertDialog buttons
            // close the dialog after any listener runs.
            builder.setPositiveButton(R.string.ok, l);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * String counterpart of the resource-id overload above. The OK label still comes from
     * R.string.ok.
     */
    public static AlertDialog showAlert(Context context, String msg,
            String title, DialogInterface.OnClickListener l)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, l);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示OKCancel
     * 
     * @param context
     *            Context
     * @param msgId
     *            消息
     * @param titleId
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int msgId,
            int titleId,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        // OK/Cancel variant with resource-id text. Either listener may be null, and that button
        // will then just close the dialog.
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(titleId);
            builder.setMessage(msgId);
            // Positive is registered before negative. The builder places each button by its role,
            // not by the order of these calls.
            builder.setPositiveButton(R.string.ok, lOk);
            builder.setNegativeButton(R.string.cancel, lCancel);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示OKCancel
     * 
     * @param context
     *            Context
     * @param msg
     *            消息
     * @param title
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int msg,
            int title, int yes, int no,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        // All four ints are string resource ids: message, title and the two button labels. For
        // example, passing R.string.ok and R.string.cancel as yes and no gives the same dialog as
        // the OK/Cancel overload above.
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(yes, lOk);
            builder.setNegativeButton(no, lCancel);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示OKCancel
     * 
     * @param context
     *            Context
     * @param msg
     *            消息
     * @param title
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, String msg,
            String title,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, lOk);
            builder.setNegativeButton(R.string.cancel, lCancel);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * Every text here is a literal String, button labels included. Nothing is read from resources
     * except the icon.
     */
    public static AlertDialog showAlert(Context context, String msg,
            String title, String yes, String no,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.headedit);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(yes, lOk);
            builder.setNegativeButton(no, lCancel);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示
     * 
     * @param context
     *            Context
     * @param view
     *            View
     * @param title
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, String title,
            View view, DialogInterface.OnClickListener lOk)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            // View-based overloads set a title and a content view but no icon or message text.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // The view is added into the dialog's layout. A View that already has a parent would
            // be rejected when it is attached, so callers should pass a fresh view each time.
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, lOk);

            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示
     * 
     * @param context
     *            Context
     * @param view
     *            View
     * @param title
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, String title,
            View view, String ok, String cancel,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        // Same as the previous overload, with caller-supplied labels for both buttons.
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setView(view);
            builder.setPositiveButton(ok, lOk);
            builder.setNegativeButton(cancel, lCancel);

            alert = builder.create();
            alert.show();
        }
        return alert;
    }
    
    /**
     * The argument order is title, button label, then view. That differs from the neighbouring
     * overloads, so check the order when calling.
     */
    public static AlertDialog showAlert(Context context, String title, String ok,
            View view, DialogInterface.OnClickListener lOk)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setView(view);
            builder.setPositiveButton(ok, lOk);
            alert = builder.create();
            alert.show();
        }
        return alert;
    }
    /**
     * 显示
     * 
     * @param context
     *            Context
     * @param view
     *            View
     * @param titleId
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int titleId,
            int msgId, View view,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleId);
            // Both a message and a custom view are set, so the dialog shows the message text
            // together with the given view.
            builder.setMessage(msgId);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, lOk);
            builder.setNegativeButton(R.string.cancel, lCancel);
            // Back-key cancels are forwarded to lCancel, so one handler covers both closing paths.
            // It is called with which = 0, while a real Cancel click passes
            // DialogInterface.BUTTON_NEGATIVE (-2), so the handler can tell the two apart.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // lCancel may be null. Without this check, cancelling a dialog shown without a
                    // cancel handler would throw.
                    if (lCancel != null)
                    {
                        lCancel.onClick(dialog, 0);
                    }
                }
            });
            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 显示
     * 
     * @param context
     *            Context
     * @param view
     *            View
     * @param titleId
     *            标题
     * @return AlertDialog Alert框，可以为空
     */
    public static AlertDialog showAlert(Context context, int titleId,
            View view,
            DialogInterface.OnClickListener lOk,
            DialogInterface.OnClickListener lCancel,
            boolean isTitleCenter)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // When centering, the builder's default title is replaced by a hand-built TextView.
            // Otherwise the standard title style is used.
            if (isTitleCenter)
            {
                TextView customTitle = new TextView(context);
                customTitle.setText(titleId);
                // setHeight is in raw pixels, so the title bar is 70 px tall whatever the screen
                // density. The text size below is in sp and scales.
                customTitle.setHeight(70);
                customTitle.setTextColor(Color.WHITE);
                customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                customTitle.setGravity(Gravity.CENTER);
                builder.setCustomTitle(customTitle);
            }
            else
            {
                builder.setTitle(titleId);
            }
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, lOk);
            builder.setNegativeButton(R.string.cancel, lCancel);
            // Same cancel forwarding as above, with which = 0. Here it also covers taps outside
            // the dialog, which the next lines enable.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (lCancel != null)
                    {
                        lCancel.onClick(dialog, 0);
                    }
                }
            });
            alert = builder.create();
            // A tap outside the dialog cancels it, which runs the cancel listener and so lCancel.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
        return alert;
    }

    /**
     * No buttons are added, so the user can only close this dialog by cancelling it. lCancel is
     * then the only close callback and may be null.
     */
    public static AlertDialog showAlert(Context context, String title,
            View view,
            DialogInterface.OnCancelListener lCancel)
    {
        AlertDialog alert = null;
        if (!(context instanceof Activity &&
                ((Activity)context).isFinishing()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setView(view);
            builder.setOnCancelListener(lCancel);

            alert = builder.create();
            alert.show();
        }
        return alert;
    }

    /**
     * 重登录对话框
     * 
     * @param context
     *            Context
     * @param activity
     *            Activity
     * @param requestCode
     *            int
     */
    public static void showOffLineDialog(Context context, Activity activity,
            int requestCode)
    {
        // Only the simple class name is kept. resetButtonState matches on it, so a subclass or
        // renamed Activity will match none of its branches.
        final String activityName = activity.getClass().getSimpleName();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ifchangestate);
        builder.setTitle(R.string.warnoffline);
        builder.setPositiveButton(R.string.relogin,
                new DialogInterface.OnClickListener()
                {
                    // Flags are reset before the re-login starts, so the screen's buttons work
                    // again whatever relogin does next.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        /**
                         * 检测不同的Activity对应不同的重置方法
                         */
                        resetButtonState(activityName);
                        // Auto-login is turned off only when the dialog came from EmMainActivity
                        // and that class's isPersonalAccount flag is set. From any other Activity,
                        // PersonalMobileActivity.isAutoLog is left unchanged.
                        if (activityName.equals("EmMainActivity")
                                && EmMainActivity.isPersonalAccount)
                        {
                            PersonalMobileActivity.isAutoLog = false;
                        }
                        EmMainActivity.relogin();
                    }
                });
        // Staying logged off only restores the buttons and closes the dialog. No login state is
        // touched.
        builder.setNegativeButton(R.string.returnremainlogoff,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resetButtonState(activityName);
                        dialog.dismiss();
                    }
                });
        // Back is handled here as well as by the cancel listener. resetButtonState only sets flags
        // to fixed values, so running it more than once for one close has no further effect.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                // onKey runs for every key event, both press and release, so for Back this block
                // can run twice. dismiss and the flag reset tolerate that.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    resetButtonState(activityName);
                    dialog.dismiss();
                }
                // Returning false leaves the key unconsumed, so the dialog's normal key handling
                // still runs after this listener.
                return false;
            }
        });
        // Covers closing by tapping outside the dialog, which is enabled below. Without it, the
        // buttons of the calling screen would stay blocked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                resetButtonState(activityName);
            }
        });
        // This dialog skips the isFinishing guard used by showAlert, so the caller must make sure
        // the Context can still show a dialog.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 
     * 恢复不同Activity下的按钮状态，
     * 使界面上已经点击操作的按钮可以再次点击
     * 
     * @param activityName
     *            void
     */
    private static void resetButtonState(String activityName)
    {
        // Each branch re-enables the send or click flag of one screen. An unknown name falls
        // through every branch and changes nothing.
        if (activityName.equals("EmMainActivity"))
        {
            // Both the main screen and the account settings screen share EmImageView.enable.
            // Resetting from either one re-enables it for both.
            EmImageView.enable = true;
            EmMainActivity.isselimage = false;
        }
        else if (activityName.equals("PersonalAccountSetActivity"))
        {
            EmImageView.enable = true;
            PersonalAccountSetActivity.isselimage = false;
        }
        else if (activityName.equals("EmSignActivity"))
        {
            EmSignActivity.enable = true;
        }
        else if (activityName.equals("EmContactItemActivity"))
        {
            EmContactItemActivity.enable = true;
        }
        else if (activityName.equals("EmMoreItemActivity"))
        {
            EmMoreItemActivity.enable = true;
        }
        else if (activityName.equals("EmContactChatActivity"))
        {
            // The three chat screens have a sendenable flag, not enable, so it is set separately
            // here for the contact chat, group chat and union chat screens.
            EmContactChatActivity.sendenable = true;
        }
        else if (activityName.equals("EmFeedBackActivity"))
        {
            EmFeedBackActivity.enable = true;
        }
        else if (activityName.equals("EmGroupChatActivity"))
        {
            EmGroupChatActivity.sendenable = true;
        }
        else if (activityName.equals("EmUnionChatActivity"))
        {
            EmUnionChatActivity.sendenable = true;
        }
    }

    /**
     * 通用超时链接没有重试的提示
     * 
     * @param context
     *            void
     */
    public static void showNetFailDialog(Context context)
    {
        // Like the other fixed-text dialogs below, this one shows at once, returns nothing, and
        // has no guard for a finishing Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.connectfailwithoutprompt);
        builder.setTitle(R.string.loginfail);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // Outside taps close the dialog. There is no listener, so nothing else runs when it
        // closes.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 
     * 登录成功提示
     * 
     * @param context
     *            void
     */
    public static void showNetSuccessDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.loginsuccessthen);
        builder.setTitle(R.string.loginsuccess);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 离线通用提示对话框
     * 
     * @param context
     *            void
     */
    public static void showOffLineDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.loginofflinefail);
        builder.setMessage(R.string.loginofflinereason);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * title and msg are string resource ids. This is the only fixed-text dialog whose text the
     * caller picks.
     */
    public static void showConnectionDialog(Context context, int title, int msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 获取自定义的Loading Dialog
     * 
     * @param context
     * @param messageId
     *            加载时显示的提示信息资源ID
     * @return
     */
    public static Dialog getLoadingDialog(Activity context, int messageId)
    {
        // The dialog is returned without being shown. The caller decides when to show and dismiss
        // it.
        Dialog dialog = new Dialog(context, R.style.LoadingDialog);

        // The layout must contain a TextView with id tv_load. Otherwise findViewById returns null
        // and setText below throws.
        dialog.setContentView(R.layout.loading_dialog_view);
        Window window = dialog.getWindow();
        // The sizes below are written straight into the attributes object the window returned.
        // They are not passed back through setAttributes.
        WindowManager.LayoutParams lp = window.getAttributes();

        TextView tvLoad = (TextView)dialog.findViewById(R.id.tv_load);
        tvLoad.setText(messageId);

        // The width is in raw pixels. Below 350 px the dialog is 160x160 with 14 sp text. Above
        // 650 px it is 350x350 with 17 sp text. Otherwise it is 240x240 and keeps the layout's
        // text size. For example, a 480 px wide screen falls into the middle case and gets
        // 240x240.
        int screenW = AlertUtils.getScreenWidth(context);
        if (screenW < 350)
        {
            lp.width = 160;
            lp.height = 160;
            // setTextSize with a bare float uses sp, so this text still scales with the user's
            // font setting.
            tvLoad.setTextSize(14);
        }
        else if (screenW > 650)
        {
            lp.width = 350;
            lp.height = 350;
            tvLoad.setTextSize(17);
        }
        else
        {
            // Values of exactly 350 and 650 land here, because both outer tests are strict.
            lp.width = 240;
            lp.height = 240;
        }

        return dialog;
    }

    /**
     * 得到当前屏幕的宽度
     */
    public static int getScreenWidth(Activity context)
    {
        // widthPixels comes from the default display in its current orientation, so rotating the
        // device changes the value, and with it the loading dialog size.
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
