/*
 * Native pitch engine behind com.evtato.audio.PitchEngine: YIN over a sliding window.
 *
 * Each call takes the newest samples (one hop), band-limits them to highPassHz..lowPassHz with
 * two Butterworth biquads and keeps the last bufferSize filtered samples as the analysis window.
 * A window quieter than silenceDb (dBFS) is unvoiced. Otherwise YIN (difference function,
 * cumulative mean normalised difference, absolute threshold pitchTolerance, parabolic
 * interpolation) searches the lags between lowPassHz and highPassHz over the part of the window
 * since the note's onset, once that holds two of the longest periods. Confidence is 1 minus the
 * normalised difference at the chosen lag, and the frame is voiced when it reaches confidenceMin.
 * Voiced frequencies are smoothed by a median over the last medianWindow voiced frames.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    float b0, b1, b2, a1, a2;
    float x1, x2, y1, y2;
} Biquad;

typedef struct {
    float sampleRate;
    int bufferSize;
    int minLag, maxLag, settle;
    float confidenceMin, silenceDb, threshold;
    Biquad highPass, lowPass;
    float *window;
    float *diff;
    int medianWindow;
    float *history;
    int historyCount, historyNext;
} Engine;

/* RBJ cookbook coefficients, Q = 1/sqrt(2). */
static void biquad_init(Biquad *f, float sampleRate, float hz, int highPass) {
    double w0 = 2.0 * M_PI * hz / sampleRate, c = cos(w0), alpha = sin(w0) / (2.0 * M_SQRT1_2);
    double a0 = 1.0 + alpha;
    double b = highPass ? (1.0 + c) / 2.0 : (1.0 - c) / 2.0;
    memset(f, 0, sizeof *f);
    f->b0 = (float)(b / a0);
    f->b1 = (float)((highPass ? -2.0 * b : 2.0 * b) / a0);
    f->b2 = f->b0;
    f->a1 = (float)(-2.0 * c / a0);
    f->a2 = (float)((1.0 - alpha) / a0);
}

static float biquad_run(Biquad *f, float x) {
    float y = f->b0 * x + f->b1 * f->x1 + f->b2 * f->x2 - f->a1 * f->y1 - f->a2 * f->y2;
    f->x2 = f->x1; f->x1 = x;
    f->y2 = f->y1; f->y1 = y;
    return y;
}

static void engine_reset(Engine *e) {
    memset(e->window, 0, sizeof(float) * (size_t)e->bufferSize);
    e->highPass.x1 = e->highPass.x2 = e->highPass.y1 = e->highPass.y2 = 0.0f;
    e->lowPass.x1 = e->lowPass.x2 = e->lowPass.y1 = e->lowPass.y2 = 0.0f;
    e->historyCount = 0;
    e->historyNext = 0;
}

static void engine_free(Engine *e) {
    if (!e) return;
    free(e->window);
    free(e->diff);
    free(e->history);
    free(e);
}

static float median(const Engine *e) {
    float sorted[e->historyCount];
    for (int i = 0; i < e->historyCount; i++) {
        float v = e->history[i];
        int j = i;
        for (; j > 0 && sorted[j - 1] > v; j--) sorted[j] = sorted[j - 1];
        sorted[j] = v;
    }
    int mid = e->historyCount / 2;
    return e->historyCount % 2 ? sorted[mid] : 0.5f * (sorted[mid - 1] + sorted[mid]);
}

/*
 * Where the note starts in the window: blocks counted back from the newest until one is 30 dB
 * quieter than the newest, then the first sample over 40 dB under the newest level, then one
 * period of the high-pass cutoff for the filters to settle. The quiet samples and the filters'
 * ringing at an onset would bias the difference function, so they are left out.
 */
static int signal_start(const Engine *e) {
    const int block = 256;
    const float *x = e->window;
    int n = e->bufferSize, start = 0;
    double newest = 0.0;
    for (int i = n - block; i < n; i++) newest += (double)x[i] * x[i];
    for (int b = n - 2 * block; b >= 0; b -= block) {
        double energy = 0.0;
        for (int i = b; i < b + block; i++) energy += (double)x[i] * x[i];
        if (energy < newest * 1e-3) {
            start = b + block;
            while (start < n && (double)x[start] * x[start] < newest / block * 1e-4) start++;
            start += e->settle;
            break;
        }
    }
    return start;
}

/* Returns the interpolated lag of the period and stores the normalised difference there. */
static float yin(Engine *e, int start, float *dipOut) {
    const float *x = e->window + start;
    float *d = e->diff;
    int width = e->bufferSize - start - e->maxLag - 1;
    float running = 0.0f;
    d[0] = 1.0f;
    for (int tau = 1; tau <= e->maxLag + 1; tau++) {
        const float *y = x + tau;
        float sum = 0.0f;
        for (int j = 0; j < width; j++) {
            float delta = x[j] - y[j];
            sum += delta * delta;
        }
        running += sum;
        d[tau] = running > 0.0f ? sum * (float)tau / running : 1.0f;
    }
    int best = -1;
    for (int tau = e->minLag; tau <= e->maxLag; tau++) {
        if (d[tau] < e->threshold) {
            while (tau + 1 <= e->maxLag && d[tau + 1] < d[tau]) tau++;
            best = tau;
            break;
        }
    }
    if (best < 0) {
        best = e->minLag;
        for (int tau = e->minLag + 1; tau <= e->maxLag; tau++) if (d[tau] < d[best]) best = tau;
    }
    *dipOut = d[best];
    float s0 = d[best - 1], s1 = d[best], s2 = d[best + 1];
    float denom = s0 + s2 - 2.0f * s1;
    float shift = denom > 0.0f ? 0.5f * (s0 - s2) / denom : 0.0f;
    if (shift > 1.0f || shift < -1.0f) shift = 0.0f;
    return (float)best + shift;
}

JNIEXPORT jlong JNICALL Java_com_evtato_audio_PitchEngine_nativeCreate(
        JNIEnv *env, jobject self, jfloat sampleRate, jint bufferSize, jint hopSize,
        jfloat highPassHz, jfloat lowPassHz, jfloat confidenceMin, jfloat silenceDb,
        jfloat pitchTolerance, jint medianWindow) {
    (void)env; (void)self;
    if (!(sampleRate > 0.0f) || bufferSize <= 0 || hopSize <= 0 || hopSize > bufferSize
            || !(highPassHz > 0.0f) || !(lowPassHz > highPassHz) || !(lowPassHz < sampleRate / 2.0f)
            || !(pitchTolerance > 0.0f) || medianWindow < 1) return 0;
    int minLag = (int)(sampleRate / lowPassHz);
    int maxLag = (int)ceilf(sampleRate / highPassHz);
    if (minLag < 2) minLag = 2;
    /* The integration width (bufferSize - maxLag) must cover at least one longest period. */
    if (maxLag + 2 > bufferSize / 2) return 0;

    Engine *e = calloc(1, sizeof *e);
    if (!e) return 0;
    e->sampleRate = sampleRate;
    e->bufferSize = bufferSize;
    e->minLag = minLag;
    e->maxLag = maxLag;
    e->settle = (int)(sampleRate / highPassHz);
    e->confidenceMin = confidenceMin;
    e->silenceDb = silenceDb;
    e->threshold = pitchTolerance;
    e->medianWindow = medianWindow;
    e->window = calloc((size_t)bufferSize, sizeof(float));
    e->diff = calloc((size_t)maxLag + 2, sizeof(float));
    e->history = calloc((size_t)medianWindow, sizeof(float));
    if (!e->window || !e->diff || !e->history) { engine_free(e); return 0; }
    biquad_init(&e->highPass, sampleRate, highPassHz, 1);
    biquad_init(&e->lowPass, sampleRate, lowPassHz, 0);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_evtato_audio_PitchEngine_nativeDestroy(
        JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    engine_free((Engine *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_evtato_audio_PitchEngine_nativeReset(
        JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    if (handle) engine_reset((Engine *)(intptr_t)handle);
}

JNIEXPORT jfloatArray JNICALL Java_com_evtato_audio_PitchEngine_nativeProcess(
        JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jint length) {
    (void)self;
    Engine *e = (Engine *)(intptr_t)handle;
    float out[3] = {0.0f, 0.0f, 0.0f};
    int n = length;
    if (n > (*env)->GetArrayLength(env, samples)) n = (*env)->GetArrayLength(env, samples);
    if (e && n > 0) {
        float *in = (*env)->GetFloatArrayElements(env, samples, NULL);
        /* Older samples move left; of a call longer than the window only its end is kept. */
        int keep = n < e->bufferSize ? e->bufferSize - n : 0;
        int skip = n - (e->bufferSize - keep);
        memmove(e->window, e->window + (e->bufferSize - keep), sizeof(float) * (size_t)keep);
        for (int i = 0; i < n; i++) {
            float y = biquad_run(&e->lowPass, biquad_run(&e->highPass, in[i]));
            if (i >= skip) e->window[keep + i - skip] = y;
        }
        (*env)->ReleaseFloatArrayElements(env, samples, in, JNI_ABORT);

        double energy = 0.0;
        for (int i = 0; i < e->bufferSize; i++) energy += (double)e->window[i] * e->window[i];
        double db = 10.0 * log10(energy / e->bufferSize + 1e-20);
        int voiced = 0;
        /* A note needs two of the longest periods in the window to be measured. */
        int start = signal_start(e);
        if (db >= e->silenceDb && start <= e->bufferSize - 2 * (e->maxLag + 2)) {
            float dip;
            float lag = yin(e, start, &dip);
            float confidence = 1.0f - dip;
            if (confidence < 0.0f) confidence = 0.0f;
            out[0] = e->sampleRate / lag;
            out[1] = confidence;
            if (confidence >= e->confidenceMin) {
                voiced = 1;
                e->history[e->historyNext] = out[0];
                e->historyNext = (e->historyNext + 1) % e->medianWindow;
                if (e->historyCount < e->medianWindow) e->historyCount++;
                out[0] = median(e);
                out[2] = 1.0f;
            }
        }
        /* A pause ends the run of voiced frames: the next note is not smoothed towards this one. */
        if (!voiced) { e->historyCount = 0; e->historyNext = 0; }
    }
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    if (result) (*env)->SetFloatArrayRegion(env, result, 0, 3, out);
    return result;
}
