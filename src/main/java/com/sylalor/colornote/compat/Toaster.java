/*
 * On API level 25 only, builds Toasts and LayoutInflaters from a ToastContext that wraps the
 * caller's context, so that a BadTokenException raised while adding the toast window is caught and
 * reported instead of thrown. The chain runs from ToastContext.getApplicationContext, which
 * returns a ToastApplication, to that object's WINDOW_SERVICE, which is a ToastWindowManager. That
 * window manager forwards to the real one, except that addView swallows failures. Each wrapper
 * carries a text that ends up as a parameter of the report. On every other level, or if building
 * with the wrapper throws, the plain context is used.
 */
package com.sylalor.colornote.compat;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

/**
 * Using modified Context to pass Toast workaround.
 */
public class Toaster {

    /**
     * Returns an empty Toast; the literal "createToast" is the text a bad-token report would show,
     * since no toast text exists yet.
     */
    public static Toast createToast(Context context) {
        if (Build.VERSION.SDK_INT == 25) {
            try {
                return new Toast(new ToastContext(context, "createToast"));
            } catch (Exception ignored) {
                return new Toast(context);
            }
        }
        return new Toast(context);
    }

    /**
     * Inflating toast layouts through this inflater gives the inflated views the ToastContext, so
     * their window lookups also reach the reporting window manager.
     */
    public static LayoutInflater createLayoutInflater(Context context) {
        if (Build.VERSION.SDK_INT == 25) {
            try {
                return LayoutInflater.from(new ToastContext(context, "getLayoutInflator"));
            } catch (Exception ignored) {
                return LayoutInflater.from(context);
            }
        }
        return LayoutInflater.from(context);
    }

    /**
     * Resolves the string first, so a missing resId throws Resources.NotFoundException here before
     * any toast is built.
     */
    public static Toast createToastFromResource(Context context, int resId, int duration) {
        CharSequence text = context.getResources().getText(resId);
        return createToastWithText(context, text, duration);
    }

    /**
     * Passes the real toast text into ToastContext so a bad-token report names the message that
     * failed to show.
     */
    public static Toast createToastWithText(Context context, CharSequence text, int duration) {
        if (Build.VERSION.SDK_INT == 25) {
            try {
                return Toast.makeText(new ToastContext(context, text), text, duration);
            } catch (Exception ignored) {
                return Toast.makeText(context, text, duration);
            }
        }
        return Toast.makeText(context, text, duration);
    }

    /**
     * Application whose only change is the window service; text is kept solely to label reports.
     */
    private static class ToastApplication extends Application {
        CharSequence text;

        ToastApplication(Application base, CharSequence text) {
            super();
            // Attaches the real application's own base context, not the application itself, so
            // every other lookup resolves exactly as the app's would.
            attachBaseContext(base.getBaseContext());
            this.text = text;
        }

        @Override
        public Object getSystemService(String name) {
            // Each WINDOW_SERVICE request builds a fresh wrapper around the base context's window
            // manager; other services pass straight through.
            if (Context.WINDOW_SERVICE.equals(name)) {
                // noinspection all
                return new ToastWindowManager(
                        (WindowManager) getBaseContext().getSystemService(name), text);
            }
            return super.getSystemService(name);
        }
    }

    private static final class ToastWindowManager implements WindowManager {

        private final WindowManager wrapped;
        private CharSequence text;

        private ToastWindowManager(WindowManager wrapped, CharSequence text) {
            this.wrapped = wrapped;
            this.text = text;
        }

        @Override
        public Display getDefaultDisplay() {
            return wrapped.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            wrapped.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // A BadTokenException is reported once, with the toast text as a parameter; any other
            // Throwable is dropped, so in both cases the toast just does not appear and the caller
            // sees no exception.
            try {
                wrapped.addView(view, params);
            } catch (BadTokenException e) {
                ReportBuilder builder = Reporter.newReport();
                builder.once();
                builder.error("Token Bad Toast");
                builder.setThrowable(e);
                builder.setParam("text="+this.text);
                builder.send();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            wrapped.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            wrapped.removeView(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            wrapped.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return wrapped.getCurrentImeTouchRegion();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class ToastContext extends ContextWrapper {
        /**
         * Built lazily on the first LAYOUT_INFLATER_SERVICE request and then reused for this
         * context.
         */
        LayoutInflater inflater;

        CharSequence text;

        ToastContext(Context base, CharSequence text) {
            super(base);
            this.text = text;
        }

        @Override
        public Context getApplicationContext() {
            // Only an Application can be wrapped; otherwise the normal application context is
            // returned and no reporting takes place. A new ToastApplication is created on every
            // call.
            if ((getBaseContext().getApplicationContext()) instanceof Application) {
                // noinspection all
                return new ToastApplication((Application) getBaseContext().getApplicationContext(),
                        text);
            }
            return super.getApplicationContext();
        }

        @Override
        public Object getSystemService(String name) {
            // noinspection all
            if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
                if (inflater == null) {
                    // cloneInContext(this) binds the inflater to this wrapper, so views it
                    // inflates resolve services through ToastContext.
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                }
                return inflater;
            }
            return super.getSystemService(name);
        }
    }
}
