// A plain stand-in for the SDK's native engine libTrustSDK.so (the maker's, not available here). It
// implements every JNI method of the Java proxies (each *Native class, TrustSDKWrapper and
// JSLogForwarder), for running the project here. It does only plain work, computed from
// what Java hands it: logging, config, the process/trust score
// from the Java hooks, training recordings as files, raw sensor recording sessions as folders,
// face-quality callbacks, and activity type from location fixes.
//
// There is one engine per process, shared by all proxies. Each proxy's nativeRef is a small heap
// handle, and nativeDestroy frees it. Engine state sits behind one mutex. The mutex is never held
// while calling into Java, because a hook may call straight back into the engine (biometrics does).
// When a call into Java throws, the exception is cleared and written to stderr; a hook's is also
// logged at ERROR. Only the caller's final result callback (onProcessComplete, onError, onComplete,
// onTrustScore) leaves its exception pending, so that it reaches the caller. The engine's own
// failures become Java exceptions (NullPointerException, IllegalStateException, ...).
#include <jni.h>

#include <algorithm>
#include <chrono>
#include <cmath>
#include <cstdio>
#include <ctime>
#include <filesystem>
#include <fstream>
#include <initializer_list>
#include <mutex>
#include <optional>
#include <stdexcept>
#include <string>
#include <type_traits>
#include <utility>
#include <vector>

namespace fs = std::filesystem;

namespace {

enum Level { LV_NONE, LV_ERROR, LV_WARNING, LV_INFO, LV_DEBUG };
const char* const LEVEL_NAMES[] = {"NONE", "ERROR", "WARNING", "INFO", "DEBUG"};
enum Hook { H_ASSET, H_BIO, H_DEVMODE, H_LOCATION, H_CAMERA, H_USB, H_WIFI, H_ROOTED, H_TETHERING, H_COUNT };
const char* const RISK_NAMES[] = {"RootedDevice", "DeveloperMode", "USB", "Tethering"};
const char* const PKG = "com/welnorio/trustsdk/";

// A C++ failure that should reach Java as an exception of class cls.
struct JavaError : std::runtime_error {
    const char* cls;
    JavaError(const char* c, const std::string& m) : std::runtime_error(m), cls(c) {}
};

struct Handle { bool isStatic; };

struct Recording {
    int schemaVersion = 0;
    std::string sessionId, members;  // members: the config written as JSON members
    fs::path dir, manifest, events;
};

struct Engine {
    std::mutex m;
    int logLevel = LV_INFO;
    std::string appDataDir;
    jobject events = nullptr;
    jobject hooks[H_COUNT] = {};
    std::string defaultConfig = "{}", config = "{}";
    bool haveResult = false;
    std::string lastResultJson;
    double checkScore[4] = {};
    bool locationStarted = false, wifiStarted = false, faceCallbacks = false;
    bool haveFix = false;
    jlong fixTime = 0;
    double fixLat = 0, fixLon = 0;
    bool haveWifi = false;
    std::optional<std::string> bssid, ssid;
    long documentFrames = 0;
    unsigned recordingSeq = 0;
    std::optional<Recording> recording;
    int deliveryMode = 0;  // SensorDeliveryMode ordinal: IMMEDIATE
} E;

using Lock = std::lock_guard<std::mutex>;
template <class F>
auto locked(F f) {  // runs f with the engine mutex held
    Lock l(E.m);
    return f();
}

// ---- strings, JSON, time ------------------------------------------------------------------------

std::string str(JNIEnv* env, jstring s) {  // UTF-16 -> standard UTF-8
    std::string out;
    if (!s) return out;
    jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    if (!c) throw JavaError("java/lang/OutOfMemoryError", "GetStringChars");
    for (jsize i = 0; i < n; ++i) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) out += char(cp);
        else if (cp < 0x800) { out += char(0xC0 | cp >> 6); out += char(0x80 | (cp & 0x3F)); }
        else if (cp < 0x10000) { out += char(0xE0 | cp >> 12); out += char(0x80 | (cp >> 6 & 0x3F)); out += char(0x80 | (cp & 0x3F)); }
        else { out += char(0xF0 | cp >> 18); out += char(0x80 | (cp >> 12 & 0x3F)); out += char(0x80 | (cp >> 6 & 0x3F)); out += char(0x80 | (cp & 0x3F)); }
    }
    env->ReleaseStringChars(s, c);
    return out;
}
std::optional<std::string> optStr(JNIEnv* env, jstring s) {
    if (!s) return std::nullopt;
    return str(env, s);
}

jstring jstr(JNIEnv* env, const std::string& s) {  // UTF-8 -> UTF-16; bad bytes become U+FFFD
    std::vector<jchar> u;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int len = b < 0x80 ? 1 : (b >> 5) == 6 ? 2 : (b >> 4) == 14 ? 3 : (b >> 3) == 30 ? 4 : 0;
        uint32_t cp = len == 1 ? b : len == 2 ? (b & 0x1F) : len == 3 ? (b & 0x0F) : (b & 0x07);
        bool ok = len > 0 && i + len <= s.size();
        for (int k = 1; ok && k < len; ++k) {
            unsigned char c = s[i + k];
            ok = (c & 0xC0) == 0x80;
            cp = cp << 6 | (c & 0x3F);
        }
        if (!ok) { u.push_back(0xFFFD); ++i; continue; }
        i += len;
        if (cp >= 0x10000) { cp -= 0x10000; u.push_back(jchar(0xD800 + (cp >> 10))); u.push_back(jchar(0xDC00 + (cp & 0x3FF))); }
        else u.push_back(jchar(cp));
    }
    jstring r = env->NewString(u.data(), jsize(u.size()));
    if (!r) throw JavaError(nullptr, "NewString failed");
    return r;
}

std::string q(const std::string& s) {  // JSON string literal
    std::string o = "\"";
    for (unsigned char c : s) {
        switch (c) {
            case '"': o += "\\\""; break;
            case '\\': o += "\\\\"; break;
            case '\n': o += "\\n"; break;
            case '\r': o += "\\r"; break;
            case '\t': o += "\\t"; break;
            case '\b': o += "\\b"; break;
            case '\f': o += "\\f"; break;
            default:
                if (c < 0x20) { char b[8]; snprintf(b, sizeof b, "\\u%04x", c); o += b; }
                else o += char(c);
        }
    }
    return o + "\"";
}
std::string q(const std::optional<std::string>& s) { return s ? q(*s) : "null"; }
std::string num(double d) {
    if (!std::isfinite(d)) return "null";
    char b[40];
    snprintf(b, sizeof b, "%.15g", d);
    return b;
}
std::string b(bool v) { return v ? "true" : "false"; }
std::string ob(const std::optional<bool>& v) { return v ? b(*v) : "null"; }

std::string isoNow() {
    auto now = std::chrono::system_clock::now();
    auto ms = std::chrono::duration_cast<std::chrono::milliseconds>(now.time_since_epoch()).count();
    time_t secs = time_t(ms / 1000);
    tm t{};
    gmtime_r(&secs, &t);
    char buf[96];
    snprintf(buf, sizeof buf, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", t.tm_year + 1900, t.tm_mon + 1,
             t.tm_mday, t.tm_hour, t.tm_min, t.tm_sec, int(ms % 1000));
    return buf;
}
long long nowMs() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
        std::chrono::system_clock::now().time_since_epoch()).count();
}

// ---- JNI helpers --------------------------------------------------------------------------------

jvalue I(jint v) { jvalue x; x.i = v; return x; }
jvalue J(jlong v) { jvalue x; x.j = v; return x; }
jvalue Z(bool v) { jvalue x; x.z = v ? JNI_TRUE : JNI_FALSE; return x; }
jvalue D(double v) { jvalue x; x.d = v; return x; }
jvalue L(jobject v) { jvalue x; x.l = v; return x; }

// If a Java exception is pending, clears it and returns its description.
std::optional<std::string> takeException(JNIEnv* env) {
    if (!env->ExceptionCheck()) return std::nullopt;
    jthrowable t = env->ExceptionOccurred();
    env->ExceptionClear();
    std::string desc = "exception";
    jclass c = env->GetObjectClass(t);
    jmethodID ts = env->GetMethodID(c, "toString", "()Ljava/lang/String;");
    jstring s = ts ? (jstring)env->CallObjectMethod(t, ts) : nullptr;
    if (env->ExceptionCheck()) env->ExceptionClear();
    else if (s) desc = str(env, s);
    return desc;
}
// Clears a pending exception, if any, and writes it to stderr. Returns true when there was one.
bool failed(JNIEnv* env, const std::string& what) {
    auto e = takeException(env);
    if (e) fprintf(stderr, "TrustSDK stand-in: Java exception in %s: %s\n", what.c_str(), e->c_str());
    return bool(e);
}

jmethodID method(JNIEnv* env, jobject obj, const char* name, const char* sig) {
    jclass c = env->GetObjectClass(obj);
    jmethodID id = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    return id;  // null with NoSuchMethodError pending when missing
}
// Calls a void method. With propagate, an exception stays pending for the caller. Without it, the
// exception is cleared and logged, and false is returned.
bool callVoid(JNIEnv* env, jobject obj, const char* name, const char* sig, std::initializer_list<jvalue> a = {},
              bool propagate = false) {
    jmethodID id = method(env, obj, name, sig);
    if (id) env->CallVoidMethodA(obj, id, a.begin());
    return propagate ? !env->ExceptionCheck() : !failed(env, name);
}
void log(JNIEnv* env, int level, const char* module, const std::string& payload);
// For calls into a hook: an exception is cleared, written to stderr and logged at ERROR.
bool hookFailed(JNIEnv* env, const char* name) {
    auto e = takeException(env);
    if (!e) return false;
    fprintf(stderr, "TrustSDK stand-in: Java exception in %s: %s\n", name, e->c_str());
    log(env, LV_ERROR, "TrustSDK", std::string(name) + " threw " + *e);
    return true;
}
std::optional<bool> callBool(JNIEnv* env, jobject obj, const char* name) {
    if (!obj) return std::nullopt;
    jmethodID id = method(env, obj, name, "()Z");
    jboolean r = id ? env->CallBooleanMethod(obj, id) : JNI_FALSE;
    if (hookFailed(env, name)) return std::nullopt;
    return r == JNI_TRUE;
}
jclass findClass(JNIEnv* env, const char* name) {
    jclass c = env->FindClass((std::string(PKG) + name).c_str());
    if (!c) throw JavaError(nullptr, name);  // NoClassDefFoundError stays pending
    return c;
}
jobject newObj(JNIEnv* env, const char* cls, const char* sig, std::initializer_list<jvalue> a) {
    jclass c = cls[0] == '/' ? env->FindClass(cls + 1) : findClass(env, cls);
    if (!c) throw JavaError(nullptr, cls);
    jmethodID ctor = env->GetMethodID(c, "<init>", sig);
    jobject o = ctor ? env->NewObjectA(c, ctor, a.begin()) : nullptr;
    env->DeleteLocalRef(c);
    if (env->ExceptionCheck() || !o) throw JavaError(nullptr, cls);
    return o;
}
jobject enumConst(JNIEnv* env, const char* cls, const std::string& name) {
    jclass c = findClass(env, cls);
    jfieldID f = env->GetStaticFieldID(c, name.c_str(), (std::string("L") + PKG + cls + ";").c_str());
    jobject o = f ? env->GetStaticObjectField(c, f) : nullptr;
    env->DeleteLocalRef(c);
    if (!o) throw JavaError(nullptr, name);
    return o;
}
jobjectArray enumValues(JNIEnv* env, const char* cls) {
    jclass c = findClass(env, cls);
    jmethodID id = env->GetStaticMethodID(c, "values", (std::string("()[L") + PKG + cls + ";").c_str());
    jobjectArray all = id ? (jobjectArray)env->CallStaticObjectMethod(c, id) : nullptr;
    if (env->ExceptionCheck() || !all) throw JavaError(nullptr, std::string(cls) + ".values");
    return all;
}
int ordinalOf(JNIEnv* env, jobject e, const char* what) {
    if (!e) throw JavaError("java/lang/NullPointerException", std::string(what) + " is null");
    jmethodID id = method(env, e, "ordinal", "()I");
    jint r = id ? env->CallIntMethod(e, id) : -1;
    if (env->ExceptionCheck()) throw JavaError(nullptr, "ordinal");
    return r;
}
std::string nameOf(JNIEnv* env, jobject e, const char* what) {
    if (!e) throw JavaError("java/lang/NullPointerException", std::string(what) + " is null");
    jmethodID id = method(env, e, "name", "()Ljava/lang/String;");
    jstring s = id ? (jstring)env->CallObjectMethod(e, id) : nullptr;
    if (env->ExceptionCheck()) throw JavaError(nullptr, "name");
    return str(env, s);
}
void need(jobject o, const char* what) {
    if (!o) throw JavaError("java/lang/NullPointerException", std::string(what) + " is null");
}

// Runs an entry point body in its own local reference frame and turns a C++ failure into a Java
// exception.
template <class R, class F>
R guard(JNIEnv* env, R fallback, F f) {
    if (env->PushLocalFrame(64) != 0) return fallback;  // OutOfMemoryError pending
    R result = fallback;
    try {
        result = f();
    } catch (const JavaError& e) {
        if (!env->ExceptionCheck()) env->ThrowNew(env->FindClass(e.cls ? e.cls : "java/lang/RuntimeException"), e.what());
    } catch (const std::exception& e) {
        if (!env->ExceptionCheck()) env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    }
    if constexpr (std::is_pointer_v<R>) return (R)env->PopLocalFrame(result);
    env->PopLocalFrame(nullptr);
    return result;
}
template <class F>
void guardV(JNIEnv* env, F f) { guard(env, 0, [&] { f(); return 0; }); }

jobject hookRef(JNIEnv* env, Hook h) {  // local ref to an attached hook, or null
    return locked([&] { return E.hooks[h] ? env->NewLocalRef(E.hooks[h]) : nullptr; });
}
void callHook(JNIEnv* env, Hook h, const char* name) {  // a void, no-argument hook method
    jobject o = hookRef(env, h);
    if (!o) return;
    jmethodID id = method(env, o, name, "()V");
    if (id) env->CallVoidMethod(o, id);
    hookFailed(env, name);
    env->DeleteLocalRef(o);
}
jobject eventsRef(JNIEnv* env) {
    return locked([&] { return E.events ? env->NewLocalRef(E.events) : nullptr; });
}
void setGlobal(JNIEnv* env, jobject& slot, jobject value) {
    jobject g = value ? env->NewGlobalRef(value) : nullptr;
    jobject old = locked([&] { return std::exchange(slot, g); });
    if (old) env->DeleteGlobalRef(old);
}

// ---- logging ------------------------------------------------------------------------------------

void log(JNIEnv* env, int level, const char* module, const std::string& payload) {
    if (env->ExceptionCheck()) return;  // never clobber a pending exception
    bool send = locked([&] { return level != LV_NONE && level <= E.logLevel && E.events; });
    if (!send || env->PushLocalFrame(16) != 0) return;
    try {
        jobject ev = eventsRef(env);
        if (!ev) throw std::runtime_error("events detached");
        jobject lvl = enumConst(env, "ELogLevel", LEVEL_NAMES[level]);
        jobject entry = newObj(env, "LogEntry", "(Ljava/lang/String;Lcom/welnorio/trustsdk/ELogLevel;Ljava/lang/String;Ljava/lang/String;)V",
                               {L(jstr(env, isoNow())), L(lvl), L(jstr(env, module)), L(jstr(env, payload))});
        callVoid(env, ev, "onLog", "(Lcom/welnorio/trustsdk/LogEntry;)V", {L(entry)});
    } catch (const std::exception& e) {
        failed(env, std::string("log: ") + e.what());
    }
    env->PopLocalFrame(nullptr);
}
// Sends an event to TrustSDKEvents, if set. An exception from it is cleared and logged.
void sendEvent(JNIEnv* env, const char* name, const char* sig, std::initializer_list<jvalue> a) {
    jobject ev = eventsRef(env);
    if (!ev) return;
    if (!callVoid(env, ev, name, sig, a)) log(env, LV_ERROR, "TrustSDK", std::string(name) + " threw");
}

void onError(JNIEnv* env, jobject ee, const std::string& module, const std::string& msg) {
    log(env, LV_ERROR, module.c_str(), msg);
    callVoid(env, ee, "onError", "(Ljava/lang/String;Ljava/lang/String;)V", {L(jstr(env, module)), L(jstr(env, msg))}, true);
}

// ---- files --------------------------------------------------------------------------------------

fs::path dataDir() {
    std::string d = locked([] { return E.appDataDir; });
    if (d.empty()) throw JavaError("java/lang/IllegalStateException", "appDataDir is not set");
    return d;
}
fs::path trainingDir(const std::string& type) { return dataDir() / "training" / type; }
std::vector<std::string> recordings(const std::string& type) {
    std::vector<std::string> out;
    std::error_code ec;
    fs::path d = trainingDir(type);
    if (!fs::is_directory(d, ec)) return out;
    for (auto& e : fs::directory_iterator(d)) if (e.is_regular_file()) out.push_back(e.path().string());
    std::sort(out.begin(), out.end());  // names start with a zero-padded time: oldest first
    return out;
}
void writeFile(const fs::path& p, const std::string& text) {
    std::ofstream f(p, std::ios::binary | std::ios::trunc);
    f << text;
    if (!f.good()) throw JavaError("java/io/UncheckedIOException", "cannot write " + p.string());
}
std::string typeName(JNIEnv* env, jobject type) { return nameOf(env, type, "trainingType"); }
bool usesCamera(const std::string& type) { return type == "FACE" || type == "DOCUMENTID"; }

// ---- process --------------------------------------------------------------------------------------

std::string locationJson() {  // call with E.m held
    if (!E.haveFix) return "null";
    return "{\"timeMs\":" + std::to_string((long long)E.fixTime) + ",\"latitude\":" + num(E.fixLat) +
           ",\"longitude\":" + num(E.fixLon) + "}";
}
std::string wifiJson() {  // call with E.m held
    if (!E.haveWifi) return "null";
    return "{\"bssid\":" + q(E.bssid) + ",\"ssid\":" + q(E.ssid) + "}";
}

void process(JNIEnv* env, double threshold, bool sim, jobject ppe, jobject pee) {
    need(ppe, "ProcessEvents");
    need(pee, "ErrorEvents");
    if (!(threshold >= 0 && threshold <= 1)) {
        onError(env, pee, "TrustSDK", "invalid_threshold: the trust score threshold must be between 0 and 1, got " + num(threshold));
        return;
    }
    log(env, LV_INFO, "TrustSDK", "process started: threshold=" + num(threshold) + ", simulationRun=" + b(sim));
    const Hook riskHooks[4] = {H_ROOTED, H_DEVMODE, H_USB, H_TETHERING};
    const char* riskMethods[4] = {"isRooted", "isDeveloperModeEnabled", "isAttached", "isTethering"};
    std::optional<bool> risk[4];
    int clear = 0;
    for (int i = 0; i < 4; ++i) {
        jobject h = hookRef(env, riskHooks[i]);
        risk[i] = callBool(env, h, riskMethods[i]);  // not attached, or threw: no answer, not clear
        if (h) env->DeleteLocalRef(h);
        if (risk[i] && !*risk[i]) ++clear;
        log(env, LV_DEBUG, RISK_NAMES[i], std::string(riskMethods[i]) + ": " + ob(risk[i]));
    }
    const Hook availHooks[4] = {H_BIO, H_LOCATION, H_WIFI, H_CAMERA};
    const char* availNames[4] = {"Biometrics", "Location", "WiFi", "Camera"};
    bool avail[4];
    for (int i = 0; i < 4; ++i) {
        jobject h = hookRef(env, availHooks[i]);
        avail[i] = callBool(env, h, "isAvailable").value_or(false);
        if (h) env->DeleteLocalRef(h);
        log(env, LV_DEBUG, availNames[i], "isAvailable: " + b(avail[i]));
    }
    double score = clear / 4.0;

    // Module list: one entry per hook, one per training type.
    const char* mleSig = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZZ)V";
    jobject list = newObj(env, "/java/util/ArrayList", "()V", {});
    jmethodID add = method(env, list, "add", "(Ljava/lang/Object;)Z");
    if (!add) throw JavaError(nullptr, "ArrayList.add");
    auto addEntry = [&](const std::string& name, const char* cls, const char* type, bool av, bool req, bool trained) {
        jobject e = newObj(env, "ModuleListEntry", mleSig, {L(jstr(env, name)), L(jstr(env, cls)), L(jstr(env, type)), Z(av), Z(req), Z(trained)});
        env->CallBooleanMethod(list, add, e);
        if (env->ExceptionCheck()) throw JavaError(nullptr, "ArrayList.add");
        env->DeleteLocalRef(e);
    };
    for (int i = 0; i < 4; ++i) addEntry(RISK_NAMES[i], "RiskCheck", "device", bool(risk[i]), false, false);
    for (int i = 0; i < 4; ++i) addEntry(availNames[i], "Sensor", "device", avail[i], false, false);
    jobjectArray types = enumValues(env, "TrainingType");
    std::vector<jobject> trained;
    for (jsize i = 0; i < env->GetArrayLength(types); ++i) {
        jobject t = env->GetObjectArrayElement(types, i);
        std::string name = typeName(env, t);
        bool isTrained = !recordings(name).empty();
        addEntry(name, "Training", "training", true, true, isTrained);
        if (isTrained) trained.push_back(t);
        else env->DeleteLocalRef(t);
    }

    std::string json;
    {
        Lock l(E.m);
        json = "{\"trustScore\":" + num(score) + ",\"threshold\":" + num(threshold) + ",\"isTrusted\":" +
               b(score >= threshold) + ",\"simulationRun\":" + b(sim) + ",\"isRooted\":" + ob(risk[0]) +
               ",\"isDeveloperModeEnabled\":" + ob(risk[1]) + ",\"isUSBAttached\":" + ob(risk[2]) +
               ",\"isTethering\":" + ob(risk[3]) + ",\"biometricsAvailable\":" + b(avail[0]) +
               ",\"locationAvailable\":" + b(avail[1]) + ",\"wifiAvailable\":" + b(avail[2]) +
               ",\"cameraAvailable\":" + b(avail[3]) + ",\"location\":" + locationJson() +
               ",\"wifi\":" + wifiJson() + ",\"timestamp\":" + q(isoNow()) + "}";
        E.haveResult = true;
        E.lastResultJson = json;
        for (int i = 0; i < 4; ++i) E.checkScore[i] = (risk[i] && !*risk[i]) ? 1 : 0;
    }
    sendEvent(env, "onModuleListUpdated", "(Ljava/util/ArrayList;)V", {L(list)});
    for (jobject t : trained) {
        log(env, LV_INFO, "Training", "verification requested: " + typeName(env, t));
        sendEvent(env, "onTrainingVerificationRequested", "(Lcom/welnorio/trustsdk/TrainingType;)V", {L(t)});
    }
    sendEvent(env, "onTrustScoreUpdated", "(Ljava/lang/String;)V", {L(jstr(env, json))});

    if (!sim) {
        bool startLocation = avail[1] && !locked([] { return std::exchange(E.locationStarted, true); });
        bool startWifi = avail[2] && !locked([] { return std::exchange(E.wifiStarted, true); });
        auto start = [&](bool go, Hook h, const char* name) {
            if (!go) return;
            log(env, LV_INFO, "TrustSDK", std::string("calling ") + name);
            callHook(env, h, name);
        };
        start(startLocation, H_LOCATION, "startLocationUpdates");
        start(startWifi, H_WIFI, "startWiFiUpdates");
        start(avail[0], H_BIO, "authenticate");  // may call back setAuthSuccess at once
    }
    log(env, LV_INFO, "TrustSDK", "process complete: trustScore=" + num(score) + ", isTrusted=" + b(score >= threshold));
    callVoid(env, ppe, "onProcessComplete", "(Ljava/lang/String;)V", {L(jstr(env, json))}, true);
}

void stopUpdates(JNIEnv* env) {
    bool loc = locked([] { return std::exchange(E.locationStarted, false); });
    bool wifi = locked([] { return std::exchange(E.wifiStarted, false); });
    log(env, LV_INFO, "TrustSDK", "processing cancelled");
    if (loc) callHook(env, H_LOCATION, "stopLocationUpdates");
    if (wifi) callHook(env, H_WIFI, "stopWiFiUpdates");
}

// ---- proxies --------------------------------------------------------------------------------------

jobject makeProxy(JNIEnv* env, jclass proxyClass, Handle* h) {
    jmethodID ctor = env->GetMethodID(proxyClass, "<init>", "(J)V");
    jobject o = ctor ? env->NewObject(proxyClass, ctor, (jlong)(intptr_t)h) : nullptr;
    if (!o && !h->isStatic) delete h;
    return o;
}
void destroyHandle(jlong ref) {
    Handle* h = (Handle*)(intptr_t)ref;
    if (h && !h->isStatic) delete h;
}

}  // namespace

// JNI names: '$' is _00024 and '_' is _1 (native_setX -> native_1setX).
#define PROXY(Cls, name) Java_com_welnorio_trustsdk_##Cls##_00024CppProxy_##name
#define DESTROY(Cls) \
    extern "C" JNIEXPORT void JNICALL PROXY(Cls, nativeDestroy)(JNIEnv*, jobject, jlong ref) { destroyHandle(ref); }
#define CREATE_DESTROY(Cls)                                                                                   \
    DESTROY(Cls)                                                                                              \
    extern "C" JNIEXPORT jobject JNICALL PROXY(Cls, create)(JNIEnv* env, jclass c) {                          \
        return makeProxy(env, c, new Handle{false});                                                          \
    }
#define HOOK_SETTER(Cls, JavaCls, slot)                                                                       \
    extern "C" JNIEXPORT void JNICALL PROXY(Cls, native_1setJavaInterface)(JNIEnv* env, jobject, jlong, jobject hook) { \
        guardV(env, [&] {                                                                                     \
            setGlobal(env, E.hooks[slot], hook);                                                              \
            log(env, LV_DEBUG, "TrustSDK", std::string(#JavaCls) + (hook ? " attached" : " detached"));       \
        });                                                                                                   \
    }

CREATE_DESTROY(AssetManagerAndroidNative)
HOOK_SETTER(AssetManagerAndroidNative, AssetManagerAndroidJava, H_ASSET)
CREATE_DESTROY(DeveloperModeAndroidNative)
HOOK_SETTER(DeveloperModeAndroidNative, DeveloperModeAndroidJava, H_DEVMODE)
CREATE_DESTROY(RootedDeviceAndroidNative)
HOOK_SETTER(RootedDeviceAndroidNative, RootedDeviceAndroidJava, H_ROOTED)
CREATE_DESTROY(TetheringAndroidNative)
HOOK_SETTER(TetheringAndroidNative, TetheringAndroidJava, H_TETHERING)
CREATE_DESTROY(USBAndroidNative)
HOOK_SETTER(USBAndroidNative, USBAndroidJava, H_USB)
CREATE_DESTROY(BiometricsAndroidNative)
HOOK_SETTER(BiometricsAndroidNative, BiometricsAndroidJava, H_BIO)
CREATE_DESTROY(LocationAndroidNative)
HOOK_SETTER(LocationAndroidNative, LocationAndroidJava, H_LOCATION)
CREATE_DESTROY(WiFiAndroidNative)
HOOK_SETTER(WiFiAndroidNative, WiFiAndroidJava, H_WIFI)
CREATE_DESTROY(CameraAndroidNative)
HOOK_SETTER(CameraAndroidNative, CameraAndroidJava, H_CAMERA)
CREATE_DESTROY(NetworkChangeAndroidNative)
DESTROY(TrustSDKWrapper)

// ---- hooks calling in -------------------------------------------------------------------------------

extern "C" JNIEXPORT void JNICALL PROXY(BiometricsAndroidNative, native_1setAuthSuccess)(JNIEnv* env, jobject, jlong, jboolean ok) {
    guardV(env, [&] {
        std::string json = locked([] { return E.haveResult ? E.lastResultJson.substr(0, E.lastResultJson.size() - 1) + "," : "{"; });
        json += "\"biometricAuthenticated\":" + b(ok) + "}";
        log(env, LV_INFO, "Biometrics", "authentication result: " + b(ok));
        sendEvent(env, "onTrustScoreUpdated", "(Ljava/lang/String;)V", {L(jstr(env, json))});
    });
}

extern "C" JNIEXPORT void JNICALL PROXY(LocationAndroidNative, native_1updateLocation)(JNIEnv* env, jobject, jlong, jlong t, jdouble lat, jdouble lon) {
    guardV(env, [&] {
        std::optional<double> speed;
        {
            Lock l(E.m);
            if (E.haveFix && t > E.fixTime) {
                const double R = 6371000.0, rad = 3.14159265358979323846 / 180.0;
                double dLat = (lat - E.fixLat) * rad, dLon = (lon - E.fixLon) * rad;
                double a = std::sin(dLat / 2) * std::sin(dLat / 2) +
                           std::cos(E.fixLat * rad) * std::cos(lat * rad) * std::sin(dLon / 2) * std::sin(dLon / 2);
                double dist = 2 * R * std::atan2(std::sqrt(a), std::sqrt(1 - a));
                speed = dist / ((t - E.fixTime) / 1000.0);
            }
            E.haveFix = true;
            E.fixTime = t;
            E.fixLat = lat;
            E.fixLon = lon;
        }
        log(env, LV_DEBUG, "Location", "fix: time=" + std::to_string((long long)t) + ", latitude=" + num(lat) + ", longitude=" + num(lon));
        if (!speed || !std::isfinite(*speed)) return;
        const char* type = *speed < 0.5 ? "still" : *speed < 3.0 ? "walking" : "in_vehicle";
        log(env, LV_INFO, "Location", "activity type: " + std::string(type) + " (speed " + num(*speed) + " m/s)");
        jobject data = newObj(env, "ActivityTypeChangedData", "(Ljava/lang/String;D)V", {L(jstr(env, type)), D(1.0)});
        sendEvent(env, "onActivityTypeChanged", "(Lcom/welnorio/trustsdk/ActivityTypeChangedData;)V", {L(data)});
    });
}

extern "C" JNIEXPORT void JNICALL PROXY(WiFiAndroidNative, native_1updateWiFi)(JNIEnv* env, jobject, jlong, jstring bssid, jstring ssid) {
    guardV(env, [&] {
        auto bs = optStr(env, bssid), ss = optStr(env, ssid);
        locked([&] { E.haveWifi = true, E.bssid = bs, E.ssid = ss; });
        log(env, LV_DEBUG, "WiFi", "update: bssid=" + q(bs) + ", ssid=" + q(ss));
    });
}

extern "C" JNIEXPORT void JNICALL PROXY(NetworkChangeAndroidNative, native_1onNetworkChange)(JNIEnv* env, jobject, jlong) {
    guardV(env, [&] { log(env, LV_INFO, "NetworkChange", "network changed"); });
}

extern "C" JNIEXPORT void JNICALL PROXY(CameraAndroidNative, native_1onFrameAvailableWithQuality)(
    JNIEnv* env, jobject, jlong, jbyteArray, jint w, jint h, jboolean hasFace, jboolean good, jint x, jint y, jint bw, jint bh) {
    guardV(env, [&] {
        if (!locked([] { return E.faceCallbacks && E.events; })) return;
        const char* reason = !hasFace ? "no_face" : good ? "good_quality" : "poor_quality";
        jobject box = newObj(env, "FaceBoundingBox", "(IIII)V", {I(x), I(y), I(bw), I(bh)});
        jobject fq = newObj(env, "FaceQuality",
                            "(ZZDLjava/lang/String;Lcom/welnorio/trustsdk/FaceBoundingBox;ILcom/welnorio/trustsdk/FaceAngle;Lcom/welnorio/trustsdk/FaceLandmarks;II)V",
                            {Z(hasFace), Z(good), D(good ? 1.0 : 0.0), L(jstr(env, reason)), L(box), I(hasFace ? 1 : 0), L(nullptr), L(nullptr), I(w), I(h)});
        sendEvent(env, "onFaceDetectionQuality", "(Lcom/welnorio/trustsdk/FaceQuality;)V", {L(fq)});
    });
}

extern "C" JNIEXPORT void JNICALL PROXY(CameraAndroidNative, native_1onDocumentFrameAvailable)(JNIEnv* env, jobject, jlong, jbyteArray data, jint w, jint h, jint rot) {
    guardV(env, [&] {
        long n = locked([] { return ++E.documentFrames; });
        jsize bytes = data ? env->GetArrayLength(data) : 0;
        log(env, LV_DEBUG, "Camera", "document frame " + std::to_string(n) + ": " + std::to_string(w) + "x" + std::to_string(h) +
                                         ", rotation " + std::to_string(rot) + ", " + std::to_string(bytes) + " bytes");
    });
}

// ---- JSLogForwarder ---------------------------------------------------------------------------------

extern "C" JNIEXPORT jobject JNICALL PROXY(JSLogForwarder, getInstance)(JNIEnv* env, jclass c) {
    static std::mutex m;
    static jobject instance = nullptr;
    static Handle handle{true};
    std::lock_guard<std::mutex> l(m);  // the constructor does not call back into native code
    if (!instance) {
        jobject o = makeProxy(env, c, &handle);
        if (!o) return nullptr;
        instance = env->NewGlobalRef(o);
    }
    return env->NewLocalRef(instance);
}
DESTROY(JSLogForwarder)
extern "C" JNIEXPORT void JNICALL PROXY(JSLogForwarder, native_1log)(JNIEnv* env, jobject, jlong, jstring severity, jstring message) {
    guardV(env, [&] {
        std::string s = str(env, severity);
        std::transform(s.begin(), s.end(), s.begin(), [](unsigned char c) { return (char)std::tolower(c); });
        int level = s == "error" ? LV_ERROR : (s == "warn" || s == "warning") ? LV_WARNING : s == "debug" ? LV_DEBUG : LV_INFO;
        log(env, level, "JS", str(env, message));
    });
}

// ---- TrustSDKWrapper ----------------------------------------------------------------------------------

#define W(name) PROXY(TrustSDKWrapper, name)

extern "C" JNIEXPORT jobject JNICALL W(create)(JNIEnv* env, jclass c, jstring appDataDir, jobject logLevel) {
    return guard(env, (jobject) nullptr, [&]() -> jobject {
        need(appDataDir, "appDataDir");
        int level = ordinalOf(env, logLevel, "logLevel");
        std::string dir = str(env, appDataDir);
        locked([&] { E.appDataDir = dir, E.logLevel = level; });
        std::string config = "{}";
        if (jobject asset = hookRef(env, H_ASSET)) {
            jmethodID id = method(env, asset, "readAsset", "(Ljava/lang/String;)[B");
            jbyteArray bytes = id ? (jbyteArray)env->CallObjectMethod(asset, id, jstr(env, "trustsdk/config.json")) : nullptr;
            if (!hookFailed(env, "readAsset") && bytes) {
                config.assign(env->GetArrayLength(bytes), '\0');
                env->GetByteArrayRegion(bytes, 0, jsize(config.size()), (jbyte*)config.data());
            }
        }
        locked([&] { E.defaultConfig = E.config = config; });
        log(env, LV_INFO, "TrustSDK", "created: appDataDir=" + dir + ", logLevel=" + LEVEL_NAMES[level]);
        return makeProxy(env, c, new Handle{false});
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1setLogLevel)(JNIEnv* env, jobject, jlong, jobject level) {
    guardV(env, [&] {
        int lv = ordinalOf(env, level, "logLevel");
        locked([&] { E.logLevel = lv; });
        log(env, LV_INFO, "TrustSDK", std::string("log level set to ") + LEVEL_NAMES[lv]);
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1setEvents)(JNIEnv* env, jobject, jlong, jobject events) {
    guardV(env, [&] { setGlobal(env, E.events, events); });
}

extern "C" JNIEXPORT void JNICALL W(native_1process)(JNIEnv* env, jobject, jlong, jdouble threshold, jboolean sim, jobject ppe, jobject pee) {
    guardV(env, [&] { process(env, threshold, sim, ppe, pee); });
}

extern "C" JNIEXPORT void JNICALL W(native_1cancelProcessing)(JNIEnv* env, jobject, jlong) {
    guardV(env, [&] { stopUpdates(env); });
}

extern "C" JNIEXPORT void JNICALL W(native_1getTrustScore)(JNIEnv* env, jobject, jlong, jstring moduleName, jobject tes, jobject ee) {
    guardV(env, [&] {
        need(tes, "TrustScoreEvents");
        need(ee, "ErrorEvents");
        std::string name = str(env, moduleName);
        int idx = -1;
        for (int i = 0; i < 4; ++i) if (name == RISK_NAMES[i]) idx = i;
        std::string module = moduleName ? name : "TrustSDK";
        if (idx < 0) return onError(env, ee, module, "unknown_module: no trust score module named " + q(name));
        auto score = locked([&] { return E.haveResult ? std::optional<double>(E.checkScore[idx]) : std::nullopt; });
        if (!score) return onError(env, ee, module, "no_result: process has not run yet");
        std::string json = "{\"moduleName\":" + q(name) + ",\"trustScore\":" + num(*score) + "}";
        log(env, LV_DEBUG, "TrustSDK", "trust score " + json);
        callVoid(env, tes, "onTrustScore", "(Ljava/lang/String;)V", {L(jstr(env, json))}, true);
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1trainingEnroll)(JNIEnv* env, jobject, jlong, jobject type, jobject tee, jobject ee) {
    guardV(env, [&] {
        need(tee, "TrainingEnrollEvents");
        need(ee, "ErrorEvents");
        std::string t = typeName(env, type);
        if (usesCamera(t)) {
            jobject cam = hookRef(env, H_CAMERA);
            if (!callBool(env, cam, "startCapture").value_or(false))
                return onError(env, ee, t, "camera_unavailable: the camera capture could not be started");
            log(env, LV_INFO, "Training", t + ": camera capture started");
        }
        fs::path dir = trainingDir(t);
        std::error_code ec;
        fs::create_directories(dir, ec);
        if (ec) return onError(env, ee, t, "io_error: " + ec.message());
        unsigned seq = locked([] { return ++E.recordingSeq; });
        char name[64];
        snprintf(name, sizeof name, "recording_%013lld_%06u.json", nowMs(), seq);
        fs::path p = dir / name;
        try {
            writeFile(p, "{\"type\":" + q(t) + ",\"createdAt\":" + q(isoNow()) + "}\n");
        } catch (const std::exception& e) {
            return onError(env, ee, t, std::string("io_error: ") + e.what());
        }
        log(env, LV_INFO, "Training", t + ": enrolled " + p.string());
        callVoid(env, tee, "onComplete", "(Ljava/lang/String;)V", {L(jstr(env, p.string()))}, true);
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1trainingVerify)(JNIEnv* env, jobject, jlong, jobject type, jobject tve, jobject ee) {
    guardV(env, [&] {
        need(tve, "TrainingVerifyEvents");
        need(ee, "ErrorEvents");
        std::string t = typeName(env, type);
        auto recs = recordings(t);
        if (recs.empty()) return onError(env, ee, t, "not_enrolled: no recordings for " + t);
        const double score = 1.0;
        std::string meta = "{\"type\":" + q(t) + ",\"recordings\":" + std::to_string(recs.size()) + ",\"path\":" +
                           q(recs.back()) + ",\"score\":" + num(score) + ",\"verifiedAt\":" + q(isoNow()) + "}";
        log(env, LV_INFO, "Training", t + ": verified against " + recs.back());
        callVoid(env, tve, "onComplete", "(Ljava/lang/String;ZDLjava/lang/String;)V",
                 {L(jstr(env, recs.back())), Z(true), D(score), L(jstr(env, meta))}, true);
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1trainingStopRecording)(JNIEnv* env, jobject, jlong, jobject type) {
    guardV(env, [&] {
        std::string t = typeName(env, type);
        if (usesCamera(t)) callHook(env, H_CAMERA, "stopCapture");
        log(env, LV_INFO, "Training", t + ": recording stopped");
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1trainingClearRecordings)(JNIEnv* env, jobject, jlong, jobject type) {
    guardV(env, [&] {
        std::string t = typeName(env, type);
        auto recs = recordings(t);
        for (auto& r : recs) fs::remove(r);  // throws filesystem_error -> RuntimeException
        log(env, LV_INFO, "Training", t + ": cleared " + std::to_string(recs.size()) + " recordings");
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1trainingGetRecordings)(JNIEnv* env, jobject, jlong, jobject type, jobject trge, jobject ee) {
    guardV(env, [&] {
        need(trge, "TrainingGetRecordingsEvents");
        need(ee, "ErrorEvents");
        std::string t = typeName(env, type);
        std::vector<std::string> recs;
        try {
            recs = recordings(t);
        } catch (const fs::filesystem_error& e) {
            return onError(env, ee, t, std::string("io_error: ") + e.what());
        }
        jobject list = newObj(env, "/java/util/ArrayList", "()V", {});
        jmethodID add = method(env, list, "add", "(Ljava/lang/Object;)Z");
        if (!add) return;  // NoSuchMethodError pending
        for (auto& r : recs) {
            jstring s = jstr(env, r);
            env->CallBooleanMethod(list, add, s);
            if (env->ExceptionCheck()) return;
            env->DeleteLocalRef(s);
        }
        log(env, LV_DEBUG, "Training", t + ": " + std::to_string(recs.size()) + " recordings");
        callVoid(env, trge, "onComplete", "(Ljava/util/ArrayList;)V", {L(list)}, true);
    });
}

extern "C" JNIEXPORT jstring JNICALL W(native_1startSensorRecording)(JNIEnv* env, jobject, jlong, jobject config) {
    return guard(env, (jstring) nullptr, [&]() -> jstring {
        need(config, "config");
        // The config's fields, read directly and in declaration order, become the manifest.
        static const char* const fields[][2] = {
            {"schemaVersion", "I"}, {"sessionId", "S"}, {"participantId", "S"}, {"activityLabel", "S"},
            {"studyLabel", "S"}, {"appVersion", "S"}, {"sdkVersion", "S"}, {"platform", "S"}, {"osVersion", "S"},
            {"deviceModel", "S"}, {"startedWallClockIso", "S"}, {"requestedSamplingPeriodUs", "I"},
            {"requestedMaxReportingLatencyUs", "I"}, {"queueCapacity", "I"}, {"maximumDurationSeconds", "I"},
            {"minimumFreeStorageBytes", "J"}, {"projectedMaximumSessionBytes", "J"}};
        Recording r;
        std::optional<std::string> sessionId;
        jclass cls = env->GetObjectClass(config);
        for (auto& f : fields) {
            char k = f[1][0];
            jfieldID id = env->GetFieldID(cls, f[0], k == 'S' ? "Ljava/lang/String;" : f[1]);
            if (!id) throw JavaError(nullptr, f[0]);
            std::string v;
            if (k == 'I') v = std::to_string(env->GetIntField(config, id));
            else if (k == 'J') v = std::to_string((long long)env->GetLongField(config, id));
            else {
                auto s = optStr(env, (jstring)env->GetObjectField(config, id));
                if (std::string(f[0]) == "sessionId") sessionId = s;
                v = q(s);
            }
            if (std::string(f[0]) == "schemaVersion") r.schemaVersion = std::stoi(v);
            r.members += (r.members.empty() ? "" : ",") + q(std::string(f[0])) + ":" + v;
        }
        if (!sessionId || sessionId->empty() || *sessionId == "." || *sessionId == ".." ||
            sessionId->find_first_of("/\\") != std::string::npos)
            throw JavaError("java/lang/IllegalArgumentException", "invalid sessionId: " + q(sessionId));
        r.sessionId = *sessionId;
        fs::path base = dataDir();
        {
            Lock l(E.m);
            if (E.recording) throw JavaError("java/lang/IllegalStateException", "a sensor recording is already open: " + E.recording->sessionId);
            r.dir = base / r.sessionId;
            if (fs::exists(r.dir)) throw JavaError("java/lang/IllegalArgumentException", "session folder already exists: " + r.dir.string());
            r.manifest = r.dir / "manifest.json";
            r.events = r.dir / "events.jsonl";
            fs::create_directories(r.dir);
            writeFile(r.manifest, "{" + r.members + ",\"createdAt\":" + q(isoNow()) + ",\"finalizationState\":\"open\"}\n");
            writeFile(r.events, "");
            E.recording = r;
        }
        log(env, LV_INFO, "SensorRecording", "started session " + r.sessionId + " in " + r.dir.string());
        return jstr(env, r.dir.string());
    });
}

extern "C" JNIEXPORT jobject JNICALL W(native_1stopSensorRecording)(JNIEnv* env, jobject, jlong, jstring status, jstring reason) {
    return guard(env, (jobject) nullptr, [&]() -> jobject {
        auto st = optStr(env, status), rs = optStr(env, reason);
        Recording r;
        long long size = 0;
        bool integrity;
        {
            Lock l(E.m);
            if (!E.recording) throw JavaError("java/lang/IllegalStateException", "no sensor recording is open");
            r = *E.recording;
            E.recording.reset();
            writeFile(r.manifest, "{" + r.members + ",\"status\":" + q(st) + ",\"reason\":" + q(rs) + ",\"stoppedAt\":" +
                                      q(isoNow()) + ",\"finalizationState\":\"finalized\"}\n");
            std::error_code ec;
            integrity = fs::is_regular_file(r.manifest, ec) && fs::is_regular_file(r.events, ec);
            if (integrity) size = (long long)fs::file_size(r.events, ec);
        }
        log(env, LV_INFO, "SensorRecording", "stopped session " + r.sessionId + ": status=" + q(st) + ", reason=" + q(rs));
        auto js = [&](const std::optional<std::string>& s) { return L(s ? jstr(env, *s) : nullptr); };
        return newObj(env, "RawSensorRecordingSummaryV1",
                      "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJJJJJJJJZLjava/lang/String;)V",
                      {I(r.schemaVersion), js(r.sessionId), js(st), js(rs), js(r.dir.string()), js(r.manifest.string()), js(r.events.string()),
                       J(0), J(0), J(0), J(0), J(0), J(0), J(0), J(0), J(size), Z(integrity), js(std::string("finalized"))});
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1setSensorDeliveryMode)(JNIEnv* env, jobject, jlong, jobject mode) {
    guardV(env, [&] {
        int m = ordinalOf(env, mode, "mode");
        locked([&] { E.deliveryMode = m; });
        log(env, LV_INFO, "TrustSDK", "sensor delivery mode set to " + nameOf(env, mode, "mode"));
    });
}

extern "C" JNIEXPORT jobject JNICALL W(native_1getSensorDeliveryMode)(JNIEnv* env, jobject, jlong) {
    return guard(env, (jobject) nullptr, [&]() -> jobject {
        int m = locked([] { return E.deliveryMode; });
        return env->GetObjectArrayElement(enumValues(env, "SensorDeliveryMode"), m);
    });
}

extern "C" JNIEXPORT jstring JNICALL W(native_1getConfig)(JNIEnv* env, jobject, jlong) {
    return guard(env, (jstring) nullptr, [&] {
        return jstr(env, locked([] { return E.config; }));
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1updateConfig)(JNIEnv* env, jobject, jlong, jstring json) {
    guardV(env, [&] {
        need(json, "configJsonStr");
        std::string c = str(env, json);
        locked([&] { E.config = c; });
        log(env, LV_INFO, "Config", "config updated");
    });
}

extern "C" JNIEXPORT jstring JNICALL W(native_1resetConfig)(JNIEnv* env, jobject, jlong, jstring) {
    return guard(env, (jstring) nullptr, [&] {
        std::string c = locked([] { return E.config = E.defaultConfig; });
        log(env, LV_INFO, "Config", "config reset to default");
        return jstr(env, c);
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1startFaceDetectionCallbacks)(JNIEnv* env, jobject, jlong) {
    guardV(env, [&] {
        locked([] { E.faceCallbacks = true; });
        log(env, LV_INFO, "Camera", "face detection callbacks started");
    });
}

extern "C" JNIEXPORT void JNICALL W(native_1stopFaceDetectionCallbacks)(JNIEnv* env, jobject, jlong) {
    guardV(env, [&] {
        locked([] { E.faceCallbacks = false; });
        log(env, LV_INFO, "Camera", "face detection callbacks stopped");
    });
}
