/*
 * Lays out a page of text as rows of equal-width character cells and draws it onto a Canvas,
 * stretching word, line and paragraph spacing so the text fills the padded area. onDraw draws no
 * text until init has run, and changePage loads each page's text, its offsets and the text that
 * follows it. onDraw recomputes the text area, finds how many cells fit in a line with
 * getRealWordSpace, splits the text into Line objects with preDraw, then fits and draws lines
 * either from the top (preAdvanceDraw, advanceDraw) or from the bottom (preBackDraw, backDraw).
 * The drawing pass writes back the page offsets, the read count and the paragraph flags that the
 * getters expose, and '\r' marks a paragraph end throughout.
 */
package com.dallario.tpan.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class BookReaderBitmap {
	private Context mContext;
	/* 用于显示统一行列格式文本的类 */
	private Paint mTextPaint = null;// 画笔
	/**
	 * Can grow past mTextLength when preDraw appends mMore; that extra length is how a redraw
	 * detects that borrowing already happened.
	 */
	private StringBuffer mText = null;// 页面
	/**
	 * Text following this page, read only to fill a short last line.
	 */
	private StringBuffer mMore = null;// 登出剩下的文字

	private float mTextWidth;// 内部变量，存储编辑只有空间的宽度
	private float mTextHeight;

	private float mHeight;// 当前画布的高度
	private float mWidth;// 当前画布的宽度

	private float mFontHeight;// 字的高度
	private float mFontWidth;

	/**
	 * Offsets of the page in the whole text; each drawing pass recomputes one of them from the
	 * other plus mReadCount.
	 */
	private long mPageStart;
	private long mPageEnd;

	private float mPageLineNum;

	/**
	 * Cells in a full line, set by getRealWordSpace; a paragraph's indent takes two of these
	 * cells.
	 */
	private int mLineLength;

	private boolean isInit = false;// 判断是否执行初始化
	private boolean isBack = false;
	private boolean isDrawed;

	private boolean isLastPage;
	private int mReadCount;

	private float mPaddingLeft;// 记录内间距
	private float mPaddingTop;
	private float mPaddingRight;
	private float mPaddingBottom;

	private float mWordSpace;
	private float mLineSpace;
	private float mParaSpace;

	/**
	 * Keeps its previous value (0 at first) when getRealWordSpace finds nothing to stretch.
	 */
	private float mRealWordSpace;
	private float mRealLineSpace;
	private float mRealParaSpace;

	/**
	 * Length of the page text alone, excluding any characters borrowed from mMore.
	 */
	private int mTextLength;// 当前页文字的长度
	private int mLineCount;// 当前页的行数
	/**
	 * Leading blanks skipped on the line being split; stored per Line so the read count can
	 * include them.
	 */
	private int mBlankCount;// 首行空格的数量

	private boolean isParaStart;
	private boolean isParaEnd;

	private List<Line> lines;// 所有行的详细内容
	private Bitmap mBackground;// 当前面的背景

	/**
	 * Takes the height before the width; the size is replaced on every onDraw call.
	 */
	public BookReaderBitmap(Context context, float height, float width) {
		mContext = context;
		mHeight = height;
		mWidth = width;
	}

	public void init(float left, float top, float right, float bottom,
			float wordSpace, float lineSpace, float paraSpace, float fontSize) {
		isDrawed = false;
		mTextPaint = new Paint();// 初始化为统一的字
		setFontSize(fontSize);
		setPaddingLeft(left);
		setPaddingTop(top);
		setPaddingRight(right);
		setPaddingBottom(bottom);
		setWordSpace(wordSpace);
		setLineSpace(lineSpace);
		setParaSpace(paraSpace);

		getFontHeight();
		// Each glyph is treated as a square cell as wide as the font is tall.
		mFontWidth = mFontHeight;
		getPageLineNum();
		isParaStart = true;
		mText = new StringBuffer();
		mMore = new StringBuffer();
		isInit = true;
	}

	/**
	 * 换页
	 */
	public void changePage(String text, long start, long end,
			boolean isParaStart, boolean isParaEnd, boolean isBack,
			String more, boolean isLastPage) {
		// Clearing also drops characters a previous preDraw appended from mMore, so mText.length()
		// equals mTextLength again.
		mText.setLength(0);// 清空
		mText.append(text);// 加入新的字串
		mMore.setLength(0);
		if (more != null)
			mMore.append(more);
		mPageStart = start;
		mPageEnd = end;

		this.isBack = isBack;
		this.isParaStart = isParaStart;
		this.isParaEnd = isParaEnd;

		this.isLastPage = isLastPage;// 是否为最后一次

		mTextLength = mText.length();// 文字长度
		// StringBuffer.append(null) adds the four characters "null", so the null check resets the
		// buffer to empty.
		if (text == null || mTextLength <= 0) {
			// 如果没有文字或结束
			mText.setLength(0);
			mText.append("");
			mTextLength = mText.length();
		}
	}

	/**
	 * Adds one glyph and one word space at a time until another space plus glyph would pass
	 * mTextWidth, then spreads the leftover width over the gaps. Example: width 100, glyph 10,
	 * space 2 stops with 8 glyphs and 7 gaps at 94, so the real space is 2 + 6/7 and mLineLength
	 * is 8.
	 */
	protected float getRealWordSpace() {
		float lineWidth = 0;
		int count = 0;// 字间空隙个数
		while (true) {
			lineWidth += mFontWidth;// 获取当前已写入的文字宽度
			if (lineWidth + mFontWidth + mWordSpace > mTextWidth) {
				if (count > 0 && lineWidth < mTextWidth) {
					mRealWordSpace = mWordSpace + (mTextWidth - lineWidth) / count;
				}
				// 存当前行字个数
				mLineLength = count + 1;
				return mRealWordSpace;
			}
			lineWidth += mWordSpace;
			count++;
		}
	}

	/**
	 * 预画，计算画的格式，含字距，行距，段距
	 */
	protected void preDraw() {
		// Each outer pass builds one Line as a range [start, i); the inner loop leaves i at the
		// first index of the next line.
		lines = new ArrayList<Line>();
		mLineCount = 0;
		for (int i = 0; i < mTextLength; mLineCount++) {
			// 如果不第一行，并且当前定位也不为第一个文字
			// 同步上一行为段落首行
			if (mLineCount > 0 && i > 0) {
				// A line starts a paragraph only if the previous line ended one; the first line
				// keeps the flag given to changePage.
				isParaStart = lines.get(mLineCount - 1).isParaEnd;
			}
			int start = i;
			// 段首缩进占两个字的位置
			int count = isParaStart ? 2 : 0;
			isParaEnd = false;
			mBlankCount = 0;
			boolean isZero = true;
			for (; i < mTextLength; i++) {
				char item = mText.charAt(i);
				// The '\r' stays inside the line's range, so it counts in the line's length and in
				// the read count.
				if (item == '\r') {
					isParaEnd = true;
					i++;// 换段标记数
					break;
				}
				// At a full line, a closing mark is still taken, so the line holds one character
				// more than mLineLength; before an opening mark the line ends one character
				// earlier, and that character moves to the next line.
				if (count == mLineLength) {
					// 行已满，行尾标点并入本行
					if (isEndSign(item)) {
						i++;
						if (i < mTextLength && mText.charAt(i) == '\r') {
							// 如果是结尾
							isParaEnd = true;
							i++;// 换段标记数
						}
					} else if (isBeginSign(item)) {
						// 遇到句首标记时回退一个字
						i--;
					}
					break;
				}

				// Only blanks before the first visible character of a paragraph's first line are
				// skipped, by moving start past them.
				if (isZero && isParaStart && isBlank(item)) {// 判断，需要防空格
					// 防止换行的时候行首有多余空格
					mBlankCount++;
					start++;
					continue;
				}
				isZero = false;
				count++;
			}

			// A line whose characters are all blanks, or which has none, is skipped by every
			// layout pass.
			boolean isBlankLine = true;

			for (int j = start; j < i; j++) {
				if (isBlankLine) {
					if (isBlank(mText.charAt(j))) {
						isBlankLine = true;
					} else {
						isBlankLine = false;
					}
				}
			}
			lines.add(new Line(start, i, mBlankCount, isBlankLine,
					isParaStart, isParaEnd));
		}
		if (lines.size() > 0) {
			Line end = lines.get(lines.size() - 1);
			int length = end.getLength();
			if (end.isParaStart) {
				length = length + 2;
			}
			// A short last line not ended by a paragraph break is filled from mMore, and mPageEnd
			// grows by each borrowed character. A redraw of the same page finds mMore already
			// appended and its characters already counted in mPageEnd.
			if (mMore.length() > 0 && !end.isParaEnd && length < mLineLength) {
				boolean isBorrowed = mText.length() > mTextLength;
				if (!isBorrowed)
					mText.append(mMore);
				int index = 0;
				// 计算节点接的新数据够不够一分
				while (length < mLineLength && index < mMore.length()) {

					// A '\r' in the borrowed text is not taken; it only marks the line as ending
					// its paragraph.
					if (mMore.charAt(index) == '\r') {
						end.isParaEnd = true;
						break;
					}
					end.end++;
					if (!isBorrowed)
						mPageEnd++;
					length = end.getLength();
					if (end.isParaStart) {
						length = length + 2;
					}
					index++;
				}
			}
		}
		// Marking the final line as a paragraph end keeps the drawing passes from stretching it
		// across the width.
		if (isLastPage && lines.size() > 0) {// 结尾强行结束段
			Line end = lines.get(lines.size() - 1);
			end.isParaEnd = true;
		}
	}

	protected boolean isBlank(char ch) {
		return ch == '　' || ch == ' ' || ch == '\r';
	}

	/**
	 * Closing punctuation that may hang past a full line.
	 */
	protected boolean isEndSign(char ch) {
		return ch == ',' || ch == '.' || ch == '?' || ch == '!' || ch == '。'
				|| ch == '，' || ch == '？' || ch == '！' || ch == ')' || ch == '）'
				|| ch == '、' || ch == ':' || ch == '：' || ch == ';' || ch == '》'
				|| ch == '】' || ch == '}' || ch == ']' || ch == '>';
	}

	/**
	 * Opening marks that must not end a line.
	 */
	protected boolean isBeginSign(char ch) {
		return ch == '(' || ch == '（' || ch == '【' || ch == '《' || ch == '<'
				|| ch == '[' || ch == '{';
	}

	/**
	 * 画下一页
	 * 
	 * @param canvas
	 * @param start
	 */
	protected void advanceDraw(Canvas canvas, int start, int lineStart) {
		// 去消除锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		mTextPaint.setColor(Color.BLACK);
		// drawText takes a baseline, so the first row sits one font height below the top padding.
		float currentY = mPaddingTop + mFontHeight;// 第一行Y轴高度
		float offsetX = 0;
		int lineCount = start;
		while (lineCount < mLineCount && currentY <= mPaddingTop + mTextHeight
				+ 1) {
			Line line = lines.get(lineCount);
			if (line.isBlankLine) {
				lineCount++;
				continue;
			}
			int length = line.getLength();
			float currentX = mPaddingLeft;// 第一列高度
			boolean isEndWithSign = false;
			if (line.isParaStart) {
				currentX += (mFontWidth + mRealWordSpace) * 2;
			}
			// A line that is short but does not end its paragraph, or that is full or over full
			// and does end one, is spread so its last glyph ends at the right edge. Example: 9
			// glyphs in width 100 with glyph 10 gives a step of 90/8 = 11.25.
			if ((length != mLineLength && !line.isParaEnd)
					|| (length >= mLineLength && line.isParaEnd)) {
				float offset = length - 1;
				if (line.isParaStart) {
					offset += 2;
				}
				offsetX = (mTextWidth - mFontWidth) / offset;
				if (line.isParaStart) {
					currentX = mPaddingLeft + offsetX * 2;
				}
				isEndWithSign = true;
			}

			for (int i = 0; i < length; i++) {
				char item = mText.charAt(line.start + i);
				String word = String.valueOf(item);
				canvas.drawText(word, currentX, currentY, mTextPaint);
				if (isEndWithSign) {
					currentX += offsetX;
				} else {
					currentX += mFontWidth + mRealWordSpace;
				}
			}
			// 判断句尾
			if (line.isParaEnd) {
				currentY += mFontHeight + mRealParaSpace;
			} else {
				currentY += mFontHeight + mRealLineSpace;
			}
			lineCount++;
		}
		// The read count runs from the skipped leading blanks of the first line to the end of the
		// last drawn line, borrowed characters included.
		int copyStart = lines.get(start).start - lines.get(start).blankCount;
		int copyEnd = lines.get(lineCount - 1).end;// 不用补，算上最后标记数
		mReadCount = copyEnd - copyStart;
		isParaEnd = lines.get(lineCount - 1).isParaEnd;
		isParaStart = lines.get(start).isParaStart;
		if (start <= 0) {
			// 第一页时
			mPageEnd = mPageStart + mReadCount;
		} else {
			mPageStart = mPageEnd - mReadCount;
		}
	}

	/**
	 * Lays lines from the bottom up, from the last line back to lineStart, so the page stays
	 * anchored at mPageEnd.
	 */
	private void backDraw(Canvas canvas, int lineStart) {
		// 去消除锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		mTextPaint.setColor(Color.BLACK);
		float currentY = mPaddingTop + mTextHeight;// 从最后一行开始画
		float offsetX = 0;

		int lineCount = lines.size() - 1;
		while (lineCount >= lineStart) {
			Line line = lines.get(lineCount);
			if (line.isBlankLine) {
				lineCount--;
				continue;
			}
			int length = line.getLength();
			float currentX = mPaddingLeft;
			boolean isEndWithSign = false;
			if (line.isParaStart) {
				currentX += (mFontWidth + mRealWordSpace) * 2;
			}
			if ((length != mLineLength && !line.isParaEnd)
					|| (length >= mLineLength && line.isParaEnd)) {
				float offset = length - 1;
				if (line.isParaStart) {
					offset += 2;
				}
				offsetX = (mTextWidth - mFontWidth) / offset;
				if (line.isParaStart) {
					currentX = mPaddingLeft + offsetX * 2;
				}
				isEndWithSign = true;
			}

			for (int i = 0; i < length; i++) {
				char item = mText.charAt(line.start + i);
				String word = String.valueOf(item);
				canvas.drawText(word, currentX, currentY, mTextPaint);
				if (isEndWithSign) {
					currentX += offsetX;
				} else {
					currentX += mFontWidth + mRealWordSpace;
				}
			}
			// 判断段首
			if (line.isParaStart) {
				currentY -= mFontHeight + mRealParaSpace;
			} else {
				currentY -= mFontHeight + mRealLineSpace;
			}
			lineCount--;
		}
		int copyStart = lines.get(lineStart).start
				- lines.get(lineStart).blankCount;
		int copyEnd = lines.get(lines.size() - 1).end;// 不用补，算上最后标记数
		mReadCount = copyEnd - copyStart;
		isParaEnd = lines.get(lines.size() - 1).isParaEnd;
		isParaStart = lines.get(lineStart).isParaStart;

		mPageStart = mPageEnd - mReadCount;
	}

	/**
	 * Adds each visible line's height, and the gap after it only while one more line still fits
	 * with half a font height of slack, and returns the index after the last line counted.
	 * Example: height 500, font 40, line space 10 fits 10 lines with 9 gaps at 490, so each gap
	 * grows by 10/9.
	 */
	protected int preAdvanceDraw() {
		float height = 0;
		int spaceLine = 0;
		int spacePara = 0;// 段落间隔数
		int totalLine = lines.size();// 行整数
		int loc = 0;
		float offset = mFontHeight * 0.5f;// 填充自动会增加

		while (loc < totalLine) {
			Line line = lines.get(loc);
			if (line.isBlankLine) {
				loc++;
				continue;
			}
			height += mFontHeight;// 文字高度
			loc++;
			if (line.isParaEnd) {
				if (height + mParaSpace + mFontHeight < mTextHeight + offset) {
					height += mParaSpace;
					spacePara++;
				} else {
					break;
				}
			} else {
				if (height + mLineSpace + mFontHeight < mTextHeight + offset) {
					height += mLineSpace;
					spaceLine++;
				} else {
					break;
				}
			}
		}

		// 开始计算差额
		// 调整多的空格
		float add = 0;
		// On the last page the leftover height stays at the bottom instead of being spread.
		if (spaceLine + spacePara > 0 && !isLastPage) {
			add = (mTextHeight - height) / (spaceLine + spacePara);
		}

		mRealLineSpace = mLineSpace + add;
		mRealParaSpace = mParaSpace + add;
		return loc;
	}

	/**
	 * Mirrors preAdvanceDraw from the bottom, using the paragraph-start flag for the gap, and
	 * returns the index of the topmost line that fits.
	 */
	protected int preBackDraw() {
		float height = 0;
		int spaceLine = 0;
		int spacePara = 0;// 段落间隔数
		int totalLine = lines.size();// 行整数
		int loc = totalLine - 1;
		float offset = mFontHeight * 0.5f;// 填充自动会增加

		while (loc >= 0) {
			Line line = lines.get(loc);
			if (line.isBlankLine) {
				loc--;
				continue;
			}
			height += mFontHeight;// 文字高度
			loc--;

			if (line.isParaStart) {
				if (height + mParaSpace + mFontHeight < mTextHeight + offset) {
					height += mParaSpace;
					spacePara++;
				} else {
					break;
				}
			} else {
				if (height + mLineSpace + mFontHeight < mTextHeight + offset) {
					height += mLineSpace;
					spaceLine++;
				} else {
					break;
				}
			}

		}

		// 开始计算差额
		// 调整多的空格
		float add = 0;
		if (spaceLine + spacePara > 0) {
			add = (mTextHeight - height) / (spaceLine + spacePara);
		}

		mRealLineSpace = mLineSpace + add;
		mRealParaSpace = mParaSpace + add;

		return loc + 1;
	}

	/**
	 * Takes the height before the width.
	 */
	public void onDraw(Canvas canvas, float height, float width) {
		isDrawed = false;
		mHeight = height;
		mWidth = width;
		// The background bitmap is scaled to the whole canvas.
		if (mBackground == null) {
			canvas.drawColor(Color.GRAY);
		} else {
			Rect src = new Rect(0, 0, mBackground.getWidth(),
					mBackground.getHeight());
			Rect dst = new Rect(0, 0, (int) width, (int) height);
			canvas.drawBitmap(mBackground, src, dst, null);
		}
		// Must run before the checks below, since the text area depends on the new size.
		getTextInfo();

		// Returning here leaves isDrawed false.
		if (!isInit || mTextHeight <= mPaddingTop || mTextHeight <= mPaddingBottom || mTextWidth <= mPaddingLeft || mTextWidth <= mPaddingRight) {
			return;
		}
		// 获取真正的字距
		getRealWordSpace();

		preDraw();// 计算容纳详情
					// 每行字列信息
		if (lines.size() > 0) {

			if (!isBack) {
				advanceDraw(canvas, 0, preAdvanceDraw());
			} else {
				backDraw(canvas, preBackDraw());
			}
		}
		isDrawed = true;
	}

	/***************** 一部分初始化内容 **************************/
	/**
	 * 设置字体大小
	 * 
	 * @param size
	 */
	public void setFontSize(float size) {
		// Font height is not recomputed here; mFontHeight changes only in getFontHeight.
		if (mTextPaint == null) {
			mTextPaint = new Paint();// 初始化为统一的字
		}
		mTextPaint.setTextSize(size);
	}

	/**
	 * 设置内间距
	 */
	public void setPadding(float padding) {
		mPaddingLeft = padding;
		mPaddingTop = padding;
		mPaddingRight = padding;
		mPaddingBottom = padding;
	}

	public void setPaddingLeft(float padding) {
		mPaddingLeft = padding;
	}

	public void setPaddingTop(float padding) {
		mPaddingTop = padding;
	}

	public void setPaddingRight(float padding) {
		mPaddingRight = padding;
	}

	public void setPaddingBottom(float padding) {
		mPaddingBottom = padding;
	}

	public void setWordSpace(float wordSpace) {
		mWordSpace = wordSpace;// 设置字宽
	}

	public void setLineSpace(float lineSpace) {
		mLineSpace = lineSpace;// 设置行距
	}

	public void setParaSpace(float paraSpace) {
		mParaSpace = paraSpace;// 设置段距
	}

	public void setPageEnd(long pageEnd) {
		mPageEnd = pageEnd;
	}

	public void setPageStart(long pageStart) {
		mPageStart = pageStart;
	}

	public long getPageStart() {
		return mPageStart;
	}

	public long getPageEnd() {
		return mPageEnd;
	}

	/****************** 画布参数的获取 ************************/
	/**
	 * 获取 画布的整体尺寸
	 */
	public void getTextInfo() {
		mTextHeight = mHeight - mPaddingTop - mPaddingBottom;
		mTextWidth = mWidth - mPaddingLeft - mPaddingRight;
	}

	/**
	 * 获取字高
	 */
	public float getFontHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line height, rounded up; for
		// example ascent -28.5 and descent 7.4 give 36.
		mFontHeight = (float) Math.ceil(fm.descent - fm.ascent);
		return mFontHeight;
	}

	/**
	 * 获取页行数
	 */
	public float getPageLineNum() {
		// 计算字的高度
		getFontHeight();
		// 计算每页行数
		mPageLineNum = (int) ((mTextHeight) / (mFontHeight + mLineSpace));
		return mPageLineNum;
	}

	/************** 从起点跳转所需要的一些参数 ***************************/
	public int getReadCount() {
		return mReadCount;
	}

	public boolean getIsParaStart() {
		return isParaStart;
	}

	public boolean getIsParaEnd() {
		return isParaEnd;
	}

	public boolean getIsDrawed() {
		return isDrawed;
	}

	public void setBgBitmap(Bitmap bitmap) {
		mBackground = bitmap;
	}

	public Context getContext() {
		return mContext;
	}

}
