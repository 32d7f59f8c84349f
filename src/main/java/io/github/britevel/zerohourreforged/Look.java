/*
 * Builds the app's visual parts, sized from the screen height: a scale factor u (pixels per source
 * point) is fixed once in the constructor, and every drawable and view here multiplies its
 * measures by it. The plain drawables are anonymous Flat subclasses that paint relative to their
 * bounds. Key, Splash, Hero and Meter are non-static inner views, so they read the enclosing u and
 * the shared colour constants. Splash builds its shaders in onSizeChanged, draws them in onDraw,
 * and then schedules the next animation frame itself. Hero and Meter clamp any fraction they are
 * given to 0..1 before drawing it.
 */
package io.github.britevel.zerohourreforged;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The terminal look: grid backdrop, framed panels, drawn keys. All drawing is
 * resolution-relative: every measure scales by {@code u = screen height / 460.8}.
 */
final class Look {

    /**
     * Packed ARGB colours with a fully opaque top byte. On keys, WHITE and MUTED are the ink for
     * enabled and disabled states, and FRAME is the border colour of a disabled key.
     */
    static final int MUTED = 0xFFA4AABE;
    static final int SOFT = 0xFFD6DAE4;
    static final int ACTIVE = 0xFFBAFF0C;
    static final int EDGE = 0xFF2534FF;
    static final int EDGE_LIT = 0xFF00E3FF;
    static final int FRAME = 0xFF2F37A8;
    static final int WHITE = 0xFFFFFFFF;
    static final int GROUND = 0xFF06080E;

    /** Source points. */
    static final float INSET = 36f;
    /**
     * Sizes in source points, turned into pixels by multiplying by u. With a 1080 px screen
     * height, u is 2.34375, so BODY text is 37.5 px tall.
     */
    static final float TITLE = 24f;
    static final float BODY = 16f;
    static final float SMALL = 13f;
    static final float KEY = 48f;
    static final float GAP = 8f;
    static final float PRIMARY_WIDTH = 200f;
    static final float PRIMARY_KEY = 64f;

    /** Pixels per source point. */
    final float u;

    /**
     * Dividing by 460.8 means a 921.6 px tall screen gives u = 2. A zero height gives u = 0, which
     * collapses every scaled size, although stroke widths still stay at least 2 px through
     * Math.max.
     */
    Look(int screenHeight) {
        u = screenHeight / 460.8f;
    }

    /** Source points to pixels. */
    int px(float points) {
        // Rounds to the nearest whole pixel. With u = 2.34375, px(KEY) gives 112.5, which rounds
        // up to 113.
        return Math.round(u * points);
    }

    /**
     * The size is set in raw pixels (COMPLEX_UNIT_PX), so it follows u and not the user's font
     * scale. Font padding is off so the view height matches the glyphs. The text stays on one line
     * and is cut with an end ellipsis when it does not fit.
     */
    TextView text(Context context, CharSequence s, float size, int colour, boolean bold) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(colour);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u * size);
        t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * Bold, upper-cased text with 0.12 em letter spacing, the same spacing Key uses on its paint.
     */
    TextView caps(Context context, CharSequence s, float size, int colour) {
        TextView t = text(context, s, size, colour, true);
        t.setAllCaps(true);
        t.setLetterSpacing(0.12f);
        return t;
    }

    /** The plot: grid on the ground colour, every fifth line stronger. */
    Drawable backdrop() {
        return new Flat() {
            @Override
            public void draw(Canvas c) {
                c.drawColor(GROUND);
                Paint p = new Paint();
                float step = u * 10f;
                int i = 0;
                for (float x = 0f; x < getBounds().width(); x += step, i++) {
                    p.setColor(i % 5 == 0 ? 0x222F37A8 : 0x102F37A8);
                    c.drawLine(x, 0, x, getBounds().height(), p);
                }
                i = 0;
                for (float y = 0f; y < getBounds().height(); y += step, i++) {
                    p.setColor(i % 5 == 0 ? 0x222F37A8 : 0x102F37A8);
                    c.drawLine(0, y, getBounds().width(), y, p);
                }
            }
        };
    }

    /** A framed panel. */
    Drawable panel() {
        // The default fill is black at alpha 0xA8, so the backdrop shows through the panel.
        return panel(0xA8000000);
    }

    /**
     * Fills the whole bounds, then strokes an outer FRAME rectangle inset by u and a
     * half-transparent inner one inset by 5u. Last, it lays a solid EDGE_LIT accent bar 2u tall
     * along the top edge, from 20u to 105u. The stroke is never thinner than 2 px, so it stays
     * visible where u is below 2.
     */
    Drawable panel(final int fill) {
        return new Flat() {
            @Override
            public void draw(Canvas c) {
                float w = getBounds().width(), h = getBounds().height();
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(fill);
                c.drawRect(0, 0, w, h, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2, u));
                p.setColor(FRAME);
                c.drawRect(u, u, w - u, h - u, p);
                p.setColor(0x802534FF);
                c.drawRect(u * 5, u * 5, w - u * 5, h - u * 5, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(EDGE_LIT);
                c.drawRect(u * 20, 0, u * 105, u * 2, p);
            }
        };
    }

    /** A divider rule. */
    View rule(Context context) {
        // A plain FRAME-coloured view; the caller's layout params decide its thickness.
        View v = new View(context);
        v.setBackgroundColor(FRAME);
        return v;
    }

    /**
     * A drawn key: flat panel, edged rectangle, optional chevron.
     */
    Key key(Context context, CharSequence label, boolean primary, boolean chevron) {
        return new Key(context, label, primary, chevron);
    }

    /**
     * A numbered step badge. When lit, both the digit and the outline are ACTIVE; otherwise the
     * digit is WHITE inside an EDGE outline.
     */
    TextView step(Context context, int n, boolean lit) {
        TextView t = text(context, Integer.toString(n), TITLE, lit ? ACTIVE : WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(outline(lit ? ACTIVE : EDGE));
        return t;
    }

    /** Flat sharp outline. */
    Drawable outline(final int colour) {
        // A stroke is centred on its path, so insetting the rectangle by half the line width keeps
        // the whole stroke inside the bounds. With a 2 px line, the rectangle runs from 1 to width
        // − 1.
        return new Flat() {
            @Override
            public void draw(Canvas c) {
                Paint p = new Paint();
                float line = Math.max(2, u);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(line);
                p.setColor(colour);
                c.drawRect(line / 2, line / 2,
                        getBounds().width() - line / 2, getBounds().height() - line / 2, p);
            }
        };
    }

    /**
     * setAlpha and setColorFilter do nothing, so these drawables ignore alpha and tint requests
     * from their hosts. Each subclass only has to implement draw.
     */
    private abstract static class Flat extends Drawable {
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter f) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Viewfinder corners. */
    View corners(final Context context) {
        // Draws four L-shaped corner marks placed at ±s from the centre, where s is 36% of the
        // shorter side. Each arm of length 28u points back toward the centre, because sx·arm and
        // sy·arm are subtracted. In a 400×300 view, the corners sit at x = 92 and 308 and y = 42
        // and 258.
        return new View(context) {
            @Override
            protected void onDraw(Canvas c) {
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2, u));
                p.setColor(EDGE_LIT);
                float s = Math.min(getWidth(), getHeight()) * 0.36f;
                float arm = u * 28f;
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        float x = cx + sx * s, y = cy + sy * s;
                        c.drawLine(x, y, x - sx * arm, y, p);
                        c.drawLine(x, y, x, y - sy * arm, p);
                    }
                }
            }
        };
    }

    /**
     * A keypad key drawn on a canvas, its label upper-cased in the bold
     * sans-serif face.
     */
    final class Key extends View {

        /**
         * chevron is fixed at construction. label and primary can change through the setters, and
         * pressed follows the touch stream.
         */
        private final boolean chevron;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private CharSequence label;
        private boolean primary;
        private boolean pressed;

        /**
         * Making the key clickable lets View's own touch handling fire click listeners. The
         * content description mirrors the label for accessibility. The paint's face, size and
         * spacing are set once here and reused by both onMeasure and onDraw.
         */
        Key(Context context, CharSequence label, boolean primary, boolean chevron) {
            super(context);
            this.label = label;
            this.primary = primary;
            this.chevron = chevron;
            setClickable(true);
            setFocusable(true);
            setContentDescription(label);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(u * BODY);
            paint.setLetterSpacing(0.12f);
        }

        /**
         * The relayout is needed because the measured width depends on the label text; invalidate
         * then repaints the new label.
         */
        void setLabel(CharSequence label) {
            this.label = label;
            setContentDescription(label);
            requestLayout();
            invalidate();
        }

        /**
         * Changing primary switches the base width between PRIMARY_WIDTH and 120 points, and
         * changes the tint and border, so the key is both remeasured and redrawn.
         */
        void setPrimary(boolean primary) {
            this.primary = primary;
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An exact width from the parent is accepted as it is, and the label is not measured.
            if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            // Upper-cases the label in the first configured locale, the same transform onDraw
            // applies, so the measured width matches the drawn text.
            float tw = paint.measureText(label.toString()
                    .toUpperCase(getResources().getConfiguration().getLocales().get(0)));
            float base = primary ? PRIMARY_WIDTH : 120f;
            // The width is the larger of the base width and the label plus 28u of padding, plus
            // 20u more when there is a chevron. With u = 2, no chevron and a 150 px label:
            // max(240, 206) = 240. With a 250 px label and a chevron: max(240, 346) = 346.
            // resolveSize then caps this at any AT_MOST limit.
            int want = (int) Math.ceil(Math.max(base * u,
                    u * 28f + tw + (chevron ? u * 20f : 0)));
            setMeasuredDimension(resolveSize(want, widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            boolean before = pressed;
            // pressed is true only while a finger is down or moving inside the view's bounds.
            // Lifting, cancelling or sliding outside clears it, and a disabled key never shows as
            // pressed.
            pressed = isEnabled()
                    && (e.getActionMasked() == MotionEvent.ACTION_DOWN
                    || e.getActionMasked() == MotionEvent.ACTION_MOVE)
                    && e.getX() >= 0 && e.getY() >= 0
                    && e.getX() < getWidth() && e.getY() < getHeight();
            // Repaints only when the pressed state flips, not on every move, and still passes the
            // event to View so clicks are delivered.
            if (before != pressed) invalidate();
            return super.onTouchEvent(e);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The override exists because onDraw picks its tint, border and ink from isEnabled.
            super.setEnabled(enabled);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float line = Math.max(2, u);
            boolean live = isEnabled();

            // Body, tinted when primary or pressed.
            paint.setStyle(Paint.Style.FILL);
            // The dark body is always drawn. When enabled, a blue tint goes over it: alpha 0x6E
            // while pressed, else 0x3C for a primary key. A disabled key gets no tint at all.
            paint.setColor(0xAA000000);
            c.drawRect(0, 0, w, h, paint);
            if (live && (primary || pressed)) {
                paint.setColor(pressed ? 0x6E2534FF : 0x3C2534FF);
                c.drawRect(0, 0, w, h, paint);
            }

            // Edged border.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            // The border is FRAME when disabled, EDGE_LIT for a primary key, and EDGE otherwise.
            paint.setColor(!live ? FRAME : (primary ? EDGE_LIT : EDGE));
            c.drawRect(line / 2, line / 2, w - line / 2, h - line / 2, paint);

            // Primary inner rule.
            if (live && primary) {
                // A 1 px rectangle placed three line widths in from the edge.
                paint.setStrokeWidth(1f);
                paint.setColor(EDGE);
                c.drawRect(line * 3, line * 3, w - line * 3, h - line * 3, paint);
            }

            // Chevron and label.
            int ink = live ? WHITE : MUTED;
            // pad is the left text margin. limit is the right edge for text: 34u is reserved for
            // the chevron, or else a margin equal to pad. With w = 240, u = 2 and no chevron,
            // limit is 212 and the text gets 184 px.
            float pad = u * 14f;
            float limit = w - (chevron ? u * 34f : pad);
            if (chevron) {
                Path p = new Path();
                // The chevron is centred 18u from the right edge and points right: it runs from
                // (cx − 3u, cy − 6u) to (cx + 3u, cy) and back to (cx − 3u, cy + 6u). It is drawn
                // as a stroke because the style is still STROKE from the border, at twice the
                // border width.
                float cx = w - u * 18f, cy = h / 2f, arm = u * 6f;
                p.moveTo(cx - arm / 2, cy - arm);
                p.lineTo(cx + arm / 2, cy);
                p.lineTo(cx - arm / 2, cy + arm);
                paint.setStrokeWidth(line * 2);
                paint.setColor(ink);
                c.drawPath(p, paint);
            }
            // The style goes back to FILL here; a stroked style would draw only the outlines of
            // the glyphs.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink);
            // The text is ellipsized with a TextPaint copy of the same paint, so the cut-off is
            // measured with the drawing face, size and spacing, within limit − pad pixels.
            String s = TextUtils.ellipsize(label.toString()
                            .toUpperCase(getResources().getConfiguration().getLocales().get(0)),
                    new TextPaint(paint), limit - pad, TextUtils.TruncateAt.END).toString();
            Paint.FontMetrics m = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent + descent from the middle centres
            // the glyph box vertically. With h = 100, ascent = −30 and descent = 8, the baseline
            // is at 50 + 11 = 61.
            c.drawText(s, pad, h / 2f - (m.ascent + m.descent) / 2f, paint);
        }
    }

    /**
     * Animated splash: drifting lights, grid, vignette and frame, a radar
     * behind the logo, the name and tag, a sweep meter, a status line and the
     * version. Redraws on every animation frame.
     */
    final class Splash extends View {

        private final String name, tag, version;
        private final Bitmap logo;
        private final Rect logoCrop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The boot status line, which is empty until setLine is called.
         */
        private String line = "";

        /**
         * glow, vignette, beam and lightShaders are built in onSizeChanged and stay null until the
         * view is first sized.
         */
        private Shader glow;

        /**
         * Sizes are in source points; periods are in milliseconds.
         */
        private static final float LOGO_HEIGHT = 150f;
        private static final float RADAR = 115f;
        private static final float NAME = 34f;
        private static final float TAG = 15f;
        private static final float SWEEP_WIDTH = 220f;
        private static final long RADAR_PERIOD_MS = 4_000;
        private static final long SWEEP_PERIOD_MS = 1_600;
        private static final float FRAME_INSET = 10f;

        /**
         * Light sources: radius, x, y, x drift, y drift, x rate, y rate, phase
         * (positions and radius relative to the view).
         */
        private final float[][] lights = {
                {0.50f, 0.25f, 0.35f, 0.10f, 0.10f, 0.080f, 0.110f, 0.0f},
                {0.45f, 0.78f, 0.65f, 0.10f, 0.12f, 0.090f, 0.070f, 2.1f},
        };
        /**
         * These colours carry a zero alpha byte; onSizeChanged ORs in the matching lightAlpha
         * value. lights, lightColours and lightAlpha must have the same length, because
         * onSizeChanged loops over lightColours while onDraw loops over lights.
         */
        private final int[] lightColours = {0x002534FF, 0x002F37A8};
        private final int[] lightAlpha = {48, 64};
        private final Shader[] lightShaders = new Shader[lightColours.length];
        private Shader vignette;
        private Shader beam;
        /**
         * Each blip is an angle in degrees and a distance as a fraction of the radar radius.
         */
        private final float[][] blips = {{35f, 0.72f}, {118f, 0.48f}, {200f, 0.86f},
                {255f, 0.35f}, {320f, 0.62f}};

        /**
         * logoCrop is the source rectangle taken from the bitmap, and its width-to-height ratio
         * sets the drawn logo's aspect.
         */
        Splash(Context context, Bitmap logo, Rect logoCrop, String name, String tag, String version) {
            super(context);
            this.logo = logo;
            this.logoCrop = logoCrop;
            this.name = name;
            this.tag = tag;
            this.version = version;
        }

        /**
         * Only invalidate is called, because the width is not affected; the new text appears on
         * the next frame.
         */
        void setLine(String line) {
            this.line = line;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // The light radii and the vignette scale with the longer side, so a rotated screen
            // keeps the same look.
            float longer = Math.max(w, h);
            for (int i = 0; i < lightColours.length; i++) {
                // The colour gets its alpha in the top byte; the middle stop keeps a quarter of it.
                int base = (lightAlpha[i] << 24) | lightColours[i];
                // Each light gradient is centred on the origin, and onDraw translates the canvas
                // to the light's current position so the shader moves with it. For alpha 48, the
                // centre alpha is 0x30 and the middle stop is 48 / 4 = 12, or 0x0C, fading to
                // fully transparent at the rim.
                lightShaders[i] = new RadialGradient(0f, 0f, lights[i][0] * longer,
                        new int[]{base, (lightAlpha[i] / 4 << 24) | lightColours[i], 0},
                        new float[]{0f, 0.45f, 1f},
                        Shader.TileMode.CLAMP);
            }
            // The vignette is clear out to 55% of its radius, then darkens to 0xD0 black at 62% of
            // the longer side. Because of CLAMP, the corners beyond that radius stay dark.
            vignette = new RadialGradient(w / 2f, h / 2f, longer * 0.62f,
                    new int[]{0, 0, 0xD0000000}, new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP);
            // Origin-centred; the canvas is translated to the radar centre.
            glow = new RadialGradient(0f, 0f, u * RADAR,
                    new int[]{0x3000E3FF, 0x0C00E3FF, 0},
                    new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
            // Trailing wedge behind the sweep line.
            beam = new SweepGradient(0f, 0f,
                    new int[]{0, 0, 0x7800E3FF},
                    new float[]{0f, 0.7f, 1f});
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // heroCy puts the hero block's reference line at 40% of the height; t is uptime in
            // seconds and drives the light drift.
            float heroCy = h * 0.40f;
            float t = SystemClock.uptimeMillis() / 1000f;

            c.drawColor(GROUND);

            // Drifting light sources.
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < lights.length; i++) {
                float[] light = lights[i];
                // Each light's x is (base + drift · sin(2π · rate · t / 4 + phase)) × width, which
                // repeats every 4 / rate seconds. Light 0 has an x rate of 0.08, so it repeats
                // every 50 s and wanders between 0.15 and 0.35 of the width. y works the same way
                // with a cosine.
                float x = (light[1] + light[3] * (float) Math.sin(
                        2.0 * Math.PI * light[5] * t / 4.0 + light[7])) * w;
                float y = (light[2] + light[4] * (float) Math.cos(
                        2.0 * Math.PI * light[6] * t / 4.0 + light[7])) * h;
                paint.setShader(lightShaders[i]);
                c.save();
                c.translate(x, y);
                // The circle's radius equals the gradient radius, so each light fades to nothing
                // right at its rim.
                c.drawCircle(0f, 0f, light[0] * Math.max(w, h), paint);
                c.restore();
            }
            // The shader is cleared first, because a set shader would override the plain colours
            // drawGrid uses.
            paint.setShader(null);
            drawGrid(c, w, h);
            paint.setShader(vignette);
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            drawFrame(c, w, h);

            float logoH = LOGO_HEIGHT * u;
            // The width keeps the crop's aspect ratio: with u = 2 and a 300×200 crop, logoH is 300
            // and logoW is 450.
            float logoW = logoH * logoCrop.width() / logoCrop.height();
            float cx = w / 2f;
            // 72% of the logo sits above heroCy. The radar is centred on the logo's middle so it
            // shows behind it.
            float logoTop = heroCy - logoH * 0.72f;
            drawRadar(c, cx, logoTop + logoH / 2f);
            // Filtering smooths the scaled bitmap. An opaque white paint draws the logo at full
            // opacity.
            paint.setFilterBitmap(true);
            paint.setColor(WHITE);
            c.drawBitmap(logo, logoCrop, new RectF(cx - logoW / 2, logoTop,
                    cx + logoW / 2, logoTop + logoH), paint);

            // Wordmark + tag.
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setColor(WHITE);
            paint.setTextSize(u * NAME);
            paint.setLetterSpacing(0.14f);
            // The name's baseline is 70 points below the logo's bottom, and the tag's is 26 points
            // below that.
            float y = logoTop + logoH + u * 70f;
            c.drawText(name, cx, y, paint);
            paint.setColor(ACTIVE);
            paint.setTextSize(u * TAG);
            paint.setLetterSpacing(0.6f);
            c.drawText(tag, cx, y + u * 26f, paint);

            // Sweep meter.
            y += u * 52f;
            float half = u * SWEEP_WIDTH / 2f;
            float lineH = Math.max(2, u * 2);
            paint.setColor(0x802F37A8);
            c.drawRect(cx - half, y, cx + half, y + lineH, paint);
            // Phase runs 0..1 every 1.6 s, and eased follows it with a cosine from 0 to 1. At 0.5
            // the segment is centred, spanning cx - seg/2 to cx + seg/2. The clamps keep it inside
            // the track.
            float phase = (SystemClock.uptimeMillis() % SWEEP_PERIOD_MS) / (float) SWEEP_PERIOD_MS;
            float eased = (1 - (float) Math.cos(Math.PI * phase)) / 2;
            float seg = half * 0.6f;
            // Example with cx = 0, half = 100 and seg = 60. At eased 0, at0 is clamped from −160
            // to −100 and at1 is −40. At 0.5 the segment spans −30 to 30. At 1, at0 = 100 and at1
            // = 100, so the segment has zero width at the right end.
            float at0 = Math.max(cx - half, cx - half - seg + (2 * half + seg) * eased);
            float at1 = Math.min(cx + half, at0 + seg);
            paint.setColor(EDGE_LIT);
            c.drawRect(at0, y, Math.max(at0, at1), y + lineH, paint);

            // Boot line.
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setLetterSpacing(0.04f);
            paint.setColor(SOFT);
            paint.setTextSize(u * BODY);
            c.drawText(line, cx, y + u * 32f, paint);

            // Version, bottom left.
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(MUTED);
            paint.setTextSize(u * SMALL);
            c.drawText(version, u * INSET, h - u * 24f, paint);
            // Letter spacing is reset here, and the next frame sets the alignment back to CENTER
            // before the wordmark, so the shared paint's left settings do not spread.
            paint.setLetterSpacing(0);

            // Schedules a redraw for the next display frame, so the lights, radar and meter keep
            // moving as long as the view keeps being drawn.
            postInvalidateOnAnimation();
        }

        private void drawGrid(Canvas c, float w, float h) {
            // The same 10-point grid as backdrop, drawn as 1 px filled rectangles. This relies on
            // the shared paint already being in FILL style with no shader, as onDraw leaves it
            // before the call.
            float step = u * 10f;
            int i = 0;
            for (float x = 0f; x < w; x += step, i++) {
                paint.setColor(i % 5 == 0 ? 0x222F37A8 : 0x102F37A8);
                c.drawRect(x, 0, x + 1, h, paint);
            }
            i = 0;
            for (float y = 0f; y < h; y += step, i++) {
                paint.setColor(i % 5 == 0 ? 0x222F37A8 : 0x102F37A8);
                c.drawRect(0, y, w, y + 1, paint);
            }
        }

        /** Double frame with accent bars top left and bottom right. */
        private void drawFrame(Canvas c, float w, float h) {
            // The outer frame is inset 10 points and the inner one 4 points further. Each accent
            // bar is 2u tall and centred on the outer line: one at the top from 20 to 105 points
            // past the left frame, the other mirrored at the bottom right.
            float f = u * FRAME_INSET;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, u));
            paint.setColor(FRAME);
            c.drawRect(f, f, w - f, h - f, paint);
            paint.setColor(0x802534FF);
            c.drawRect(f + u * 4, f + u * 4, w - f - u * 4, h - f - u * 4, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(EDGE_LIT);
            c.drawRect(f + u * 20, f - u, f + u * 105, f + u, paint);
            c.drawRect(w - f - u * 105, h - f - u, w - f - u * 20, h - f + u, paint);
        }

        private void drawRadar(Canvas c, float cx, float cy) {
            float r = u * RADAR;
            float lineW = Math.max(2, u);
            // Position within the 4 s period, turned into degrees: 1000 ms gives 90°.
            float elapsed = SystemClock.uptimeMillis() % RADAR_PERIOD_MS;
            float sweep = elapsed * 360f / RADAR_PERIOD_MS;

            // Translating to the centre puts the origin-centred glow and beam shaders on the
            // radar. The matching restore at the end undoes this for the caller.
            c.save();
            c.translate(cx, cy);
            // Glow disc.
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(glow);
            c.drawCircle(0, 0, r, paint);
            paint.setShader(null);

            // Three range rings, the outer one stronger, plus axes.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineW);
            for (int i = 1; i <= 3; i++) {
                paint.setColor(i == 3 ? 0xA02F37A8 : 0x602F37A8);
                // Ring radii are r/3, 2r/3 and r, with only the outer ring at the higher 0xA0
                // alpha.
                c.drawCircle(0, 0, r * i / 3f, paint);
            }
            paint.setColor(0x402F37A8);
            c.drawLine(-r, 0, r, 0, paint);
            c.drawLine(0, -r, 0, r, paint);

            // Sweep: a soft wedge trailing the sweep line.
            c.save();
            // The inner save and rotate turn the beam gradient and the sweep line together, so the
            // line lies at the sweep angle; the blips below are drawn after the restore, in
            // unrotated coordinates.
            c.rotate(sweep);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(beam);
            c.drawCircle(0, 0, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xC000E3FF);
            c.drawLine(0, 0, r, 0, paint);
            c.restore();

            // Blips fading behind the sweep.
            paint.setStyle(Paint.Style.FILL);
            for (float[] b : blips) {
                // behind is how many degrees the sweep has passed the blip, and the blip fades
                // linearly over 240°. At sweep 95 with a blip at 35, behind is 60 and alpha is
                // 191. At sweep 20, behind is 345, so the blip is hidden.
                float behind = (sweep - b[0] + 360f) % 360f;
                int a = behind < 240f ? (int) (255f * (1f - behind / 240f)) : 0;
                double rad = Math.toRadians(b[0]);
                paint.setColor((a << 24) | 0x00E3FF);
                // Polar to screen coordinates. Since y points down, angles grow clockwise, which
                // matches the direction of the rotation.
                c.drawCircle((float) Math.cos(rad) * b[1] * r,
                        (float) Math.sin(rad) * b[1] * r, u * 3, paint);
            }
            c.restore();
        }
    }

    /** Progress ring that closes as the fraction fills, with a check when done. */
    final class Hero extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fraction;
        private boolean done;
        private boolean failed;

        Hero(Context context) {
            super(context);
        }

        void set(float fraction, boolean done, boolean failed) {
            // The fraction is clamped to 0..1; done and failed are stored as given and repaint at
            // once.
            this.fraction = Math.max(0, Math.min(1, fraction));
            this.done = done;
            this.failed = failed;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float line = Math.max(2, u);

            // Background and border.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF22242A);
            c.drawRect(0, 0, w, h, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            // The border turns ACTIVE once done.
            paint.setColor(done ? ACTIVE : FRAME);
            c.drawRect(line / 2, line / 2, w - line / 2, h - line / 2, paint);

            // The ring: a track with the progress arc over it.
            int ring = done ? ACTIVE : (failed ? MUTED : EDGE_LIT);
            // The ring radius is 34% of the shorter side, and the stroke is 10u wide.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.34f;
            float stroke = u * 10;
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            paint.setStrokeWidth(stroke);
            paint.setColor(FRAME);
            // A full FRAME track is drawn first. When done, a full ring covers it; otherwise an
            // arc starts at −90° (12 o'clock) and runs clockwise for fraction × 360°, so 0.25 ends
            // at 3 o'clock. A zero fraction draws no arc.
            c.drawOval(oval, paint);
            paint.setColor(ring);
            if (done) {
                c.drawOval(oval, paint);
            } else if (fraction > 0) {
                float start = -90f;
                c.drawArc(oval, start, fraction * 360f, false, paint);
            }

            // A check when done, otherwise a down arrow.
            paint.setStrokeWidth(u * 8);
            // Round caps and joins soften the ends of the check and arrow strokes.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path check = new Path();
            float s = r * 0.42f;
            if (done) {
                check.moveTo(cx - s, cy + s * 0.05f);
                check.lineTo(cx - s * 0.3f, cy + s * 0.7f);
                check.lineTo(cx + s, cy - s * 0.6f);
            } else {
                check.moveTo(cx, cy - s);
                check.lineTo(cx, cy + s * 0.8f);
                check.moveTo(cx - s * 0.6f, cy + s * 0.2f);
                check.lineTo(cx, cy + s * 0.8f);
                check.lineTo(cx + s * 0.6f, cy + s * 0.2f);
            }
            c.drawPath(check, paint);
            // Restores the default butt cap so the round cap set above does not carry into the
            // next draw with the reused paint.
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    /**
     * A progress meter: an outlined bar with an inset fill.
     */
    final class Meter extends View {

        /**
         * The paint is not anti-aliased, so the bar edges stay sharp.
         */
        private final Paint paint = new Paint();
        private float fraction;
        private int fill;

        Meter(Context context, int fillColour) {
            super(context);
            fill = fillColour;
        }

        void setFill(int colour) {
            fill = colour;
            invalidate();
        }

        void set(float fraction) {
            float f = Math.max(0, Math.min(1, fraction));
            // Repaints only when the clamped value actually changes, so repeated identical updates
            // cost nothing.
            if (f != this.fraction) {
                this.fraction = f;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float line = Math.max(2, u);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line);
            paint.setColor(FRAME);
            c.drawRect(line / 2, line / 2, w - line / 2, h - line / 2, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            float inset = line * 2;
            if (fraction > 0) {
                // The fill is inset by two line widths and grows from the left. With w = 200 and a
                // 2 px line, the inset is 4, so fraction 0.5 fills x from 4 to 100.
                c.drawRect(inset, inset, inset + (w - inset * 2) * fraction, h - inset, paint);
            }
        }
    }
}
