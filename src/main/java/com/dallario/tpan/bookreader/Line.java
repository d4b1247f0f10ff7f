/*
 * Holds one laid-out line as the half-open range [start, end) of page text, with its skipped
 * leading blanks and paragraph flags; preDraw may later extend end or set isParaEnd.
 */
package com.dallario.tpan.bookreader;

/**
 * 为了方便计算文字，存储一些相关的几个参数，如开始结束位置，换段，空格数量等
 */
class Line {
	public int	start;
	public int	end;
	public int	blankCount;
	public boolean	isParaStart;	// 整个段是不是为开头，即首行是否为开头
	public boolean	isParaEnd;
	public boolean	isBlankLine;
	public boolean	isEndWithSign;	// 此行是否强行拉伸

	Line(int start, int end, int blankCount,boolean isBlank, boolean isParaStart, boolean isParaEnd) {
		this.start = start;
		this.end = end;
		this.isParaEnd = isParaEnd;
		this.isParaStart = isParaStart;
		this.blankCount = blankCount;
		this.isBlankLine = isBlank;
	}

	public int getLength() {
		return end - start;
	}

}
