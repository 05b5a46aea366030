/*
 * Collects the fields of one report through chained setters. On send(), it turns them into a JSON
 * payload and hands that payload to the ReportSender given at construction. The payload nests
 * package info and build info from the sender beside an event object holding type, name, content,
 * thread and param. A static set of names, shared by every builder, lets once() drop repeats.
 */
package com.sylalor.commons.reporter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {

    /**
     * Names of reports sent with once(). Because the set is static, a name used once stays blocked
     * for every later builder while the class is loaded.
     */
    static Set<String> sentKeys = new HashSet<>();
    private final ReportSender sender;
    private String threadName;

    /**
     * org.json drops a key put with a null value, so null is swapped for JSONObject.NULL to keep
     * the key with an explicit null.
     */
    static void putJson(final JSONObject o, final String key, final Object value) throws JSONException {
        if (value == null) {
            o.put(key, JSONObject.NULL);
        } else {
            o.put(key, value);
        }
    }

    private ReportBuilder captureThreadName() {
        try {
            setThreadName(Thread.currentThread().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Defaults when no setter is called: a DEBUG report named UNNAMED with empty content and no
     * param.
     */
    String type = "DEBUG";
    String name = "UNNAMED";
    Object content = "";
    Object param = null;
    Throwable throwable = null;
    int stackDepth = 0;
    boolean dedupe = false;
    boolean includeBuild = true;
    boolean unlimitedParams = false;
    boolean immediate = false;
    boolean enabled = true;

    JSONObject buildPayload() throws JSONException {
        final JSONObject obj = new JSONObject();

        final JSONObject bi = buildBuildInfo();
        final JSONObject pi = buildPackageInfo();
        final JSONObject ev = buildEvent();

        putJson(obj, "packageInfo", pi);
        putJson(obj, "event", ev);
        // With includeBuild false, the build key is still written, holding JSON null, so the
        // payload keeps the same keys.
        if (includeBuild) {
            putJson(obj, "build", bi);
        } else {
            putJson(obj, "build", null);
        }

        putJson(obj, "unlimitedParams", unlimitedParams);
        putJson(obj, "immediate", immediate);
        return obj;
    }

    JSONObject buildEvent() throws JSONException {
        final JSONObject obj = new JSONObject();
        putJson(obj, "type", type);
        putJson(obj, "content", content);
        putJson(obj, "name", name);
        putJson(obj, "thread", threadName);

        // A throwable, set directly or by withStackTrace, replaces param with the sender's
        // formatted version built from param and stackDepth. If formatting throws JSONException,
        // param becomes a string of the throwable's class name and param.
        if(throwable != null) {
            try {
                final JSONObject p = sender.formatThrowable(throwable, stackDepth, param, true);
                putJson(obj, "param", p);
            } catch(JSONException e) {
                putJson(obj, "param", "Reporter Formatting Exception Ocurred : "+throwable.getClass().getSimpleName()+","+param);
                e.printStackTrace();
            }
        } else {
            putJson(obj, "param", param);
        }


        return obj;
    }

    JSONObject buildPackageInfo() throws JSONException {
        return sender.packageInfo();
    }

    JSONObject buildBuildInfo() throws JSONException {
        return ReportSender.buildInfo();
    }

    public ReportBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * The thread name is taken here, so it reflects the thread that created the builder, not the
     * one that calls send().
     */
    public ReportBuilder(ReportSender sender) {
        this.sender = sender;
        captureThreadName();
    }

    /**
     * critical, debug, error, info and warning each set name and type together; only debug
     * swallows a failure without printing it.
     */
    public ReportBuilder critical(String name) {
        try {
            setName(name);
            setType("CRITICAL");
        }catch (Exception e){ e.printStackTrace(); }
        return this;
    }

    public ReportBuilder debug(String name) {
        try {
            setName(name);
            setType("DEBUG");
        }catch (Exception e){ }
        return this;
    }

    public ReportBuilder error(String name) {
        try {
            setName(name);
            setType("ERROR");
        }catch (Exception e){ e.printStackTrace(); }
        return this;
    }

    public ReportBuilder info(String name) {
        try {
            setName(name);
            setType("INFO");
        }catch (Exception e){ e.printStackTrace(); }
        return this;
    }

    public ReportBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ReportBuilder once() {
        this.dedupe = true;
        return this;
    }

    public ReportBuilder setParam(Object param) {
        this.param = param;
        return this;
    }

    public void send() {
        if(!enabled){
            return;
        }
        // enabled is checked first, so a disabled builder never records its name. The name is
        // recorded before the payload is built, so a once() report whose build or submit fails is
        // never retried.
        if (this.dedupe) {
            if (sentKeys.contains(this.name)) {
                return;
            } else {
                sentKeys.add(this.name);
            }
        }
        try {
            final JSONObject obj = buildPayload();
            sender.submit(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public ReportBuilder withStackTrace() {
        // The new Throwable captures the stack at this call, and stackDepth 1 is passed to
        // formatThrowable. A later setThrowable replaces it and resets the depth to 0.
        throwable = new Throwable("STACKTRACE");
        this.stackDepth = 1;

        return this;

    }

    ReportBuilder setThreadName(final String threadName) {
        try {
            // Stores whatever sender.threadNames returns for the raw name, not the name itself; a
            // failing lookup is printed and leaves threadName unchanged.
            this.threadName = sender.threadNames.get(threadName);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public ReportBuilder setThrowable(Throwable e) {
        this.throwable = e;
        this.stackDepth = 0;

        return this;
    }

    public ReportBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /** Marks the report as one to deliver at once rather than with the next batch. */
    public ReportBuilder setImmediate(boolean immediate) {
        this.immediate = immediate;
        return this;
    }

    public ReportBuilder setUnlimitedParams(boolean b) {
        this.unlimitedParams = b;
        return this;
    }

    public ReportBuilder warning(String name) {
        try {
            setName(name);
            setType("WARNING");
        }catch (Exception e){ e.printStackTrace(); }
        return this;
    }
}
