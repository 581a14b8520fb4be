/*
 * Strokes a rectangle outline one unit wide around the given box. Each corner is pushed out by
 * half the line width, so the stroke lies just outside the box. For example, with x = 10 the left
 * edge runs at 9.5 and covers 9 to 10.
 */
package com.ixvitec.xmltopdf.pdflib;

import java.awt.Color;
import com.lowagie.text.pdf.PdfContentByte;

public class iText_Border
{
    public static void drawHairLine(PdfContentByte cb, float x, float y, float width, float height, Color color)
    {
        float lineWidth = 1;
        float halfline = lineWidth / 2;
        cb.setColorStroke(color);
        cb.setLineWidth(lineWidth);
        cb.moveTo(x - halfline, y - halfline);
        cb.lineTo(x + width + halfline, y - halfline);
        cb.lineTo(x + width + halfline, y + height + halfline);
        cb.lineTo(x - halfline, y + height + halfline);
        cb.lineTo(x - halfline, y - halfline);
        cb.stroke();
    }
}
