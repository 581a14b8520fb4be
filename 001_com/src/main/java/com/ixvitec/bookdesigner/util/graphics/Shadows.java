/*
 * Builds drop-shadow images with Gaussian and shadow filters, and computes where to draw them
 * relative to the object that casts them. Each image builder pads its canvas by the blur radius on
 * every side and draws a rectangle, photo mask or text image inside that margin. It then blurs the
 * result into a fresh ARGB image. The on-screen offset methods subtract the same radius from a
 * rotated shift, so an image built with a given radius must be drawn with an offset computed from
 * that radius. The PDF offset methods return the raw unscaled shift and leave rotation to the
 * caller.
 */
package com.ixvitec.bookdesigner.util.graphics;

import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.PinPShadowMaskFilter;
import com.jhlabs.image.ShadowFilter;
import com.ixvitec.bookdesigner.util.Geometry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * 画像のドロップシャドウ効果に関するユーティリティクラス。
 */
public class Shadows {
    public static final double PHOTO_SHADOW_DX = 2;
    public static final double PHOTO_SHADOW_DY = 3;
    public static final double PHOTO_SHADOW_OPACITY = .5;
    public static final int SHADOW_RENDERING_MARGIN = 9;
    public static final int PHOTO_SHADOW_BLUR_RADIUS = 8;
    public static final int PHOTO_SHADOW_DPI_FOR_PDF = 150;
    /**
     * The 72. literal forces floating division, so the factor is about 2.083 rather than 2.
     */
    public static final double PHOTO_SHADOW_IMAGE_RESOLUTION_FOR_PDF = PHOTO_SHADOW_DPI_FOR_PDF / 72.;
    public static final double TEXT_SHADOW_DX = 2;
    public static final double TEXT_SHADOW_DY = 3;
    public static final double TEXT_SHADOW_OPACITY = .7;
    public static final double TEXT_SHADOW_BLUR_RADIUS = PHOTO_SHADOW_BLUR_RADIUS;
    private static final int TEXT_SHADOW_DPI_FOR_SCREEN = 72;
    private static final int TEXT_SHADOW_DPI_FOR_PDF = 150;
    /**
     * Both operands are int, so this is integer division giving 1, widened to 1.0; screen text
     * shadows are therefore built at unit resolution.
     */
    public static final double TEXT_SHADOW_IMAGE_RESOLUTION_FOR_SCREEN = TEXT_SHADOW_DPI_FOR_SCREEN
            / TEXT_SHADOW_DPI_FOR_SCREEN;
    /**
     * The cast keeps the division in floating point: 150 / 72.0 is about 2.083, where plain int
     * division would give 2.
     */
    public static final double TEXT_SHADOW_IMAGE_RESOLUTION_FOR_PDF = TEXT_SHADOW_DPI_FOR_PDF
            / (double) TEXT_SHADOW_DPI_FOR_SCREEN;

    private static final boolean DEBUG_DISPLAY = false;

    /**
     * ドロップシャドウの影のみをレンダリングしたイメージを生成して返す。 １つのデフォルトカラー１種類のみ対応。
     * 
     * @param widthPoints
     *            イメージの幅（ポイント単位）
     * @param heightPoints
     *            イメージの高さ（ポイント単位）
     * @param scale
     *            イメージの拡大率
     * @return 生成したイメージ
     */
    public static BufferedImage createPhotoShadowImage(final double widthPoints, final double heightPoints,
            final double scale) {
        // Example: 100 x 50 points at scale 2 gives a 200 x 100 inner rectangle, a radius of 16
        // and a 232 x 132 canvas with the rectangle at (16, 16).
        final double innerWidth = widthPoints * scale;
        final double innerHeight = heightPoints * scale;
        final double radius = PHOTO_SHADOW_BLUR_RADIUS * scale;
        BufferedImage bi = new BufferedImage((int) Math.round(innerWidth + radius * 2), (int) Math.round(innerHeight
                + radius * 2), BufferedImage.TYPE_INT_ARGB);
        // 影を作る四角形のみレンダリング
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        Graphics2D g = (Graphics2D) bi.getGraphics();
        try {
            // Clear first so the margin stays fully transparent; the blur then spreads only the
            // rectangle's alpha into it.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, w, h);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(new Color(0, 0, 0, 127));
            g.fillRect((int) Math.round(radius), (int) Math.round(radius), (int) Math.round(innerWidth),
                    (int) Math.round(innerHeight));
        } finally {
            g.dispose();
            g = null;
        }
        // ぼかし
        final BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The blur writes into a separate image rather than back into bi, and the returned image
        // is the same size as the padded canvas.
        new GaussianFilter((float) radius).filter(bi, shadow);
        return shadow;
    }

    /**
     * 指定したアルファ値のみを持つイメージから、ドロップシャドウの影のみをレンダリングしたイメージを生成して返す。
     * 指定したアルファ値に対応したカラーを持つイメージが生成される。
     * 
     * @param alphaImage
     *            アルファ値のみを持つイメージ。大きさはインナー写真部分（影部分は含まない）
     * @param widthPoints
     *            イメージの幅（ポイント単位）
     * @param heightPoints
     *            イメージの高さ（ポイント単位）
     * @param scale
     *            イメージの拡大率
     * @return 生成したイメージ
     */
    public static BufferedImage createPhotoShadowImageFromAlphaImage(BufferedImage alphaImage,
            final double widthPoints, final double heightPoints, final double scale) {
        final double innerWidth = widthPoints * scale;
        final double innerHeight = heightPoints * scale;
        final double radius = PHOTO_SHADOW_BLUR_RADIUS * scale;
        // maskImage is the same object as alphaImage, so the mask filter gets the caller's image
        // as both source and destination and the caller's image is changed.
        BufferedImage maskImage = alphaImage;
        // 色を変えたイメージを作成
        new PinPShadowMaskFilter(127).filter(alphaImage, maskImage);
        BufferedImage bi = new BufferedImage((int) Math.round(innerWidth + radius * 2), (int) Math.round(innerHeight
                + radius * 2), BufferedImage.TYPE_INT_ARGB);
        // 影を作る四角形のみレンダリング
        final int w = bi.getWidth();
        final int h = bi.getHeight();
        Graphics2D g = (Graphics2D) bi.getGraphics();
        try {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, w, h);
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The mask is scaled to the inner size and placed inside the radius-wide margin, just
            // as the plain rectangle is in createPhotoShadowImage.
            g.drawImage(maskImage, (int) Math.round(radius), (int) Math.round(radius), (int) Math.round(innerWidth),
                    (int) Math.round(innerHeight), null);
        } finally {
            g.dispose();
            g = null;
        }
        // ぼかし
        final BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        new GaussianFilter((float) radius).filter(bi, shadow);
        return shadow;
    }

    /**
     * 画像表示パネルへのドロップシャドウの影描画時に「中心」からどの程度ずらせば良いか、その方向を計算して返す。 ディスプレイの解像度が 72dpi
     * である環境に最適化している。
     * 
     * @param angle
     *            画像の回転角
     * @param scale
     *            画像の拡大率
     * @return ドロップシャドウ描画時の、「中心」からのオフセット値
     */
    public static Point getImageShadowDrawingOffsetOnScreen(final double angle, final double scale) {
        // The radius is subtracted below because the shadow image carries a radius-wide margin on
        // each side. Example: at scale 2 the shift before rotation is (4, 6) and 16 is taken off
        // each rotated coordinate.
        final double radius = PHOTO_SHADOW_BLUR_RADIUS * scale;
        final AffineTransform tr = Geometry.rotationTransform(-angle);
        Point2D.Double vec = new Point2D.Double(PHOTO_SHADOW_DX * scale, PHOTO_SHADOW_DY * scale);
        Point2D rotatedVec = tr.transform(vec, null);
        // Each coordinate is rounded to whole pixels, unlike the text variant, which returns
        // fractional values.
        return new Point((int) Math.round(rotatedVec.getX() - radius), (int) Math.round(rotatedVec.getY() - radius));
    }

    /**
     * PDF 生成時の画像ドロップシャドウがどの程度ずれていれば良いかを返す。
     * 回転等のアフィン変換処理は適用されないので、呼び出し側で適宜処理する必要がある。
     */
    public static Point getImageShadowDrawingOffsetForPDF() {
        // The shift is not scaled and has no margin taken off, so the caller handles the scale,
        // the margin and any rotation.
        return new Point((int) PHOTO_SHADOW_DX, (int) PHOTO_SHADOW_DY);
    }

    /**
     * テキストイメージから、ドロップシャドウの影のみのイメージを生成して返す。
     * 
     * @param pdfTextImage
     *            PDF 用にレンダリングされたテキストイメージ
     * @param forPDF
     *            PDF 向けの解像度でイメージを生成する場合 true
     * @return 生成したイメージ
     */
    public static BufferedImage createTextShadowImage(final BufferedImage pdfTextImage, final boolean forPDF) {
        final double resolution;
        // For PDF the radius is 8 × 150 / 72, about 16.67; for screen it is 8 × 1.0 = 8.
        if (forPDF) {
            resolution = TEXT_SHADOW_IMAGE_RESOLUTION_FOR_PDF;
        } else {
            resolution = TEXT_SHADOW_IMAGE_RESOLUTION_FOR_SCREEN;
        }
        final double radius = TEXT_SHADOW_BLUR_RADIUS * resolution;
        return createTextShadowImage(pdfTextImage, radius);
    }

    /**
     * テキストイメージから、ドロップシャドウの影のみのイメージを生成して返す。
     * 
     * @param pdfTextImage
     *            PDF 用にレンダリングされたテキストイメージ
     * @param radius
     *            ぼかし半径
     * @return 生成したイメージ
     */
    public static BufferedImage createTextShadowImage(final BufferedImage pdfTextImage, final double radius) {
        final double w = pdfTextImage.getWidth();
        final double h = pdfTextImage.getHeight();
        // ぼかし処理のため、辺を一番削るフィルタで一番削られても pdfTextImage のすべての画素を保持できるように
        // 余白を入れる
        BufferedImage bi = new BufferedImage((int) (w + radius * 2), (int) (h + radius * 2),
                BufferedImage.TYPE_INT_ARGB);
        BufferedImage shadow = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) bi.getGraphics();
        try {
            // 余白の内側にテキストイメージを描画
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(pdfTextImage, (int) radius, (int) radius, (int) w, (int) h, null);
        } finally {
            g.dispose();
            g = null;
        }
        // 影だけにする
        ShadowFilter filter = new ShadowFilter((float) radius, 0, 0, (float) TEXT_SHADOW_OPACITY);
        // With shadowOnly set, the text itself is not copied into the result, only its blurred
        // shadow, painted in shadow colour 0.
        filter.setShadowOnly(true);
        filter.setShadowColor(0);
        filter.filter(bi, shadow);
        return shadow;
    }

    /**
     * 画像表示パネルへのドロップシャドウの影描画時に「中心」からどの程度ずらせば良いか、その方向を計算して返す。 ディスプレイの解像度が 72dpi
     * である環境に最適化している。
     * 
     * @param angle
     *            テキストの回転角
     * @return ドロップシャドウ描画時の、「中心」からのオフセット値
     */
    public static Point2D getTextShadowDrawingOffsetOnScreen(final double angle) {
        // Screen resolution is 1.0, so this always uses a radius of 8 and an unscaled (2, 3) shift
        // before rotation.
        final double resolution = TEXT_SHADOW_IMAGE_RESOLUTION_FOR_SCREEN;
        final double radius = TEXT_SHADOW_BLUR_RADIUS * resolution;
        return getTextShadowDrawingOffsetOnScreen(angle, resolution, radius);
    }

    /**
     * 画像表示パネルへのドロップシャドウの影描画時に「中心」からどの程度ずらせば良いか、その方向を計算して返す。 ディスプレイの解像度が 72dpi
     * である環境に最適化している。
     * 
     * @param angle
     *            テキストの回転角
     * @param resolution
     *            イメージの解像度。たとえば 150dpi で取得した PDF 向けイメージの描画時は
     *            TEXT_SHADOW_IMAGE_RESOLUTION_FOR_PDF を指定する。
     * @param radius
     *            ぼかし半径
     * @return ドロップシャドウ描画時の、「中心」からのオフセット値
     */
    public static Point2D getTextShadowDrawingOffsetOnScreen(final double angle, final double resolution,
            final double radius) {
        final AffineTransform tr = Geometry.rotationTransform(-angle);
        Point2D.Double vec = new Point2D.Double(TEXT_SHADOW_DX * resolution, TEXT_SHADOW_DY * resolution);
        Point2D rotatedVec = tr.transform(vec, null);
        // This result is not rounded, so callers can place the shadow at sub-pixel positions.
        return new Point2D.Double(rotatedVec.getX() - radius, rotatedVec.getY() - radius);
    }

    /**
     * PDF 生成時のテキストドロップシャドウがどの程度ずれていれば良いかを返す。
     * 回転等のアフィン変換処理は適用されないので、呼び出し側で適宜処理する必要がある。
     */
    public static Point getTextShadowDrawingOffsetForPDF() {
        return new Point((int) TEXT_SHADOW_DX, (int) TEXT_SHADOW_DY);
    }

    /**
     * 指定サイズのイメージ上で、各辺から (shadowRadius - shadowWidth) だけ内側の矩形をアルファ値 178 の黒で塗り、
     * それをぼかしたイメージを生成する。
     * 
     * @param w
     *            イメージの幅
     * @param h
     *            イメージの高さ
     * @param shadowRadius
     *            ぼかし半径
     * @param shadowWidth
     *            矩形をぼかし半径の位置より外側に広げる幅
     * @return 生成したイメージ
     */
    public static BufferedImage createShadowFrame(final int w, final int h, final int shadowRadius,
            final int shadowWidth) {
        // Example: w = 100, h = 80, shadowRadius = 10 and shadowWidth = 3 fill an 86 x 66
        // rectangle at (7, 7). If shadowWidth exceeds shadowRadius, the rectangle starts at a
        // negative coordinate and is clipped.
        BufferedImage tempImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) tempImage.getGraphics();
        try {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, w, h);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(new Color(0, 0, 0, 178));
            g.fillRect(shadowRadius - shadowWidth, shadowRadius - shadowWidth, w - shadowRadius * 2 + shadowWidth * 2,
                    h - shadowRadius * 2 + shadowWidth * 2);
        } finally {
            g.dispose();
            g = null;
        }

        BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The int radius is widened to float for the filter, and the output keeps the input size
        // with no extra margin.
        new GaussianFilter(shadowRadius).filter(tempImage, shadow);
        return shadow;
    }
}
