package com.example.H5PlusPlugin.landi;

import cn.ralledor.national.deviceapisample.presenter.impl.PrinterPresenterImpl;

import com.example.H5PlusPlugin.Utils;
import com.landicorp.android.eptapi.device.Printer;

import java.util.ArrayList;
import java.util.List;

public class LandiUtil{

	/**
	 * Landi receipt printing content format:<p>
	 * the texts of the columns of one line together with the font formats used to print them.
	 */
	public static class ReceiptTextFormat{
		
		/**
		 * Small font format
		 */
		public final static int FONT_SMALL = 0;
		/**
		 * Normal font format
		 */
		public final static int FONT_NORMAL = 1;
		/**
		 * Large font format
		 */
		public final static int FONT_LARGE = 2;
		
		
		
		private List<String> texts;//Texts of the columns in a line
		private int ascCharFormat;//Digital letter font format 
		private int chineseCharFormat;//Chinese character font format
		
		/**
		 * Construct a format object for column text to be printed in a row
		 * @param texts {@link #texts}
		 * @param ascCharFormat {@link #ascCharFormat}
		 * @param chineseCharFormat {@link #chineseCharFormat}
		 */
		public ReceiptTextFormat(List<String> texts, int ascCharFormat, int chineseCharFormat){
			// The list is stored as given, so later changes to it by the caller show up when the
			// line is printed.
			this.texts = texts;
			this.ascCharFormat = ascCharFormat;
			this.chineseCharFormat = chineseCharFormat;
		}

		public List<String> getTexts() {
			return texts;
		}

		public void setTexts(List<String> texts) {
			this.texts = texts;
		}

		public int getAscCharFormat() {
			return ascCharFormat;
		}

		public void setAscCharFormat(int ascCharFormat) {
			this.ascCharFormat = ascCharFormat;
		}

		public int getChineseCharFormat() {
			return chineseCharFormat;
		}

		public void setChineseCharFormat(int chineseCharFormat) {
			this.chineseCharFormat = chineseCharFormat;
		}
		
	}
	
	/**
	 * Return to different Printer.Format format parameters according to different digital and Chinese character formats
	 * @param ascCharFormat Digital letter font format
	 * @param chineseCharFormat Chinese font format
	 * @return the printer format
	 */
	public Printer.Format getReceiptTextFormat(int ascCharFormat, int chineseCharFormat){
		Printer.Format format = new Printer.Format();
		// The sizes and scales here must stay in line with getAscCharWidth and
		// getChineseCharWidth. For example, FONT_LARGE is DOT16x8 at 2x2, which is 16 pixels per
		// ASCII char and 32 per Chinese char.
		switch(ascCharFormat){
			case ReceiptTextFormat.FONT_SMALL:
				format.setAscSize(Printer.Format.AscSize.DOT16x8);
				format.setAscScale(Printer.Format.AscScale.SC1x1);
				break;
			case ReceiptTextFormat.FONT_NORMAL:
				format.setAscSize(Printer.Format.AscSize.DOT24x12);
				format.setAscScale(Printer.Format.AscScale.SC1x1);
				break;
			case ReceiptTextFormat.FONT_LARGE:
				format.setAscSize(Printer.Format.AscSize.DOT16x8);
				format.setAscScale(Printer.Format.AscScale.SC2x2);
				break;
			// Unknown values fall back to normal, which matches the 12 and 24 pixel defaults of
			// the width methods.
			default:
				//Use normal font by default
				format.setAscSize(Printer.Format.AscSize.DOT24x12);
				format.setAscScale(Printer.Format.AscScale.SC1x1);
				break;
		}
		
		switch(chineseCharFormat){
			case ReceiptTextFormat.FONT_SMALL:
				format.setHzSize(Printer.Format.HzSize.DOT16x16);
				format.setHzScale(Printer.Format.HzScale.SC1x1);
				break;
			case ReceiptTextFormat.FONT_NORMAL:
				format.setHzSize(Printer.Format.HzSize.DOT24x24);
				format.setHzScale(Printer.Format.HzScale.SC1x1);
				break;
			case ReceiptTextFormat.FONT_LARGE:
				format.setHzSize(Printer.Format.HzSize.DOT16x16);
				format.setHzScale(Printer.Format.HzScale.SC2x2);
				break;
			default:
				//Use normal font by default
				format.setHzSize(Printer.Format.HzSize.DOT24x24);
				format.setHzScale(Printer.Format.HzScale.SC1x1);
				break;
		}
		return format;
	}
	
	/**
	 * Print a continuous space
	 * @param leftOffset pixel width to fill with spaces
	 * @param printer Java object instance of printer
	 * @throws Exception
	 */
	public void printSpace(int leftOffset, Printer printer) throws Exception{
		// Integer division drops any remainder, so 20 pixels give 2 spaces (16 pixels). The space
		// is always printed in the small ASCII font, which matches the 8-pixel width in
		// getAscCharWidth.
		int spaceNum = leftOffset / 8;//Because the width of a blank space under the minimum font size is 8 pixels
		StringBuilder sb = new StringBuilder();
		if(spaceNum>0){//Print only if the result is at least one space
			while(spaceNum-- > 0){
				sb.append(" ");
			}
			Printer.Format format = new Printer.Format();
			format.setAscSize(Printer.Format.ASC_DOT16x8);
			format.setAscScale(Printer.Format.AscScale.SC1x1);
			printer.printMixText(format, sb.toString());
		}
	}
	
	/**
	 * Print a text with the given font formats
	 * @param text Text to print
	 * @param ascCharFormat digital letter font format
	 * @param chineseCharFormat Chinese character font format
	 * @param printer java object of printer
	 * @throws Exception
	 */
	public void printReceiptText(String text, int ascCharFormat, int chineseCharFormat, Printer printer) throws Exception{
		Printer.Format format = getReceiptTextFormat(ascCharFormat, chineseCharFormat);
		printer.printMixText(format, text);
	}
	
	/**
	 * Get the pixel width of a single Chinese character according to the Chinese character font format
	 * @param chineseCharFormat Chinese character font format {@link ReceiptTextFormat#FONT_SMALL}
	 * @return <table>
	 * 	<tr><td><b>FONT TPYE</b></td><td><b>WIDTH</b></td></tr>
	 * 	<tr><td>FONT_SMALL</td><td>16</td></tr>
	 * 	<tr><td>FONT_NORMAL</td><td>24</td></tr>
	 * 	<tr><td>FONT_LARGE</td><td>32</td></tr>
	 * </table>
	 */
	public int getChineseCharWidth(int chineseCharFormat){
		// Any value other than FONT_SMALL or FONT_LARGE gives the normal width.
		int chineseCharWidth = 24;
		switch(chineseCharFormat){
			case ReceiptTextFormat.FONT_SMALL:
				chineseCharWidth = 16;
				break;
			case ReceiptTextFormat.FONT_LARGE:
				chineseCharWidth = 32;
				break;
			default:// FONT is normal by default
		}
		return chineseCharWidth;
	}
	
	/**
	 * Get the pixel width of a single English / digital character according to the English / digital character font format
	 * @param ascCharFormat English / Digital letter font format {@link ReceiptTextFormat#FONT_SMALL}
	 * @return <table>
	 * 	<tr><td><b>FONT TPYE</b></td><td><b>WIDTH</b></td></tr>
	 *	<tr><td>FONT_SMALL</td><td>8</td></tr>
	 *	<tr><td>FONT_NORMAL</td><td>12</td></tr>
	 *	<tr><td>FONT_LARGE</td><td>16</td></tr>
	 * </table>
	 */
	public int getAscCharWidth(int ascCharFormat){
		int ascCharWidth = 12;
		switch(ascCharFormat){
			case ReceiptTextFormat.FONT_SMALL:
				ascCharWidth = 8;
				break;
			case ReceiptTextFormat.FONT_LARGE:
				ascCharWidth = 16;
				break;
			default:// FONT is normal by default
		}
		return ascCharWidth;
	}
	
	/**
	 * Calculate the pixel width of this line of text via:
	 *  <p>
	 * 1. Get the pixel width of a single English / digital character and of a single Chinese character according to the font formats<p>
	 * 2. Judge whether a character is English / digital or Chinese character<p>
	 * 3. The width of each character is added, and the value is used as the pixel width of this line of text<p>
	 * @param text Text composed of Chinese or English characters
	 * @param ascCharFormat English / Digital letter font format {@link ReceiptTextFormat#FONT_SMALL}
	 * @param chineseCharFormat Chinese character font format {@link ReceiptTextFormat#FONT_SMALL}
	 * @return <table>
	 * 		<tr><td><b>FONT TPYE</b></td><td><b>ASC WIDTH</b></td><td><b>CHINESE WIDTH</b></td></tr>
	 * 		<tr><td>FONT_SMALL</td><td>8</td><td>16</td></tr>
	 * 		<tr><td>FONT_NORMAL</td><td>12</td><td>24</td></tr>
	 * 		<tr><td>FONT_LARGE</td><td>16</td><td>32</td></tr>
	 * </table>
	 */
	public int calcTextWidth(String text, int ascCharFormat, int chineseCharFormat){
		int textWidth = 0;
		int ascCharWidth = getAscCharWidth(ascCharFormat);
		int chineseCharWidth = getChineseCharWidth(chineseCharFormat);
		// Each UTF-16 char counts once; anything not classed as Chinese or Chinese punctuation
		// takes the ASCII width. Example: "ab中" in FONT_NORMAL is 12 + 12 + 24 = 48 pixels, and an
		// empty text is 0.
		char[] chars = text.toCharArray();// split every character in text
		for(char c : chars){
			if(!Utils.isChinese(c)&&!Utils.isChinesePunctuation(c)){
				textWidth += ascCharWidth;// according to FONT  format
			}else{
				textWidth += chineseCharWidth;// according to FONT format
			}
		}
		return textWidth;
	}
	
	/**
	 * Check the user input printing data
	 * @param content The text and format for printing<br>
	 *            [{@link ReceiptTextFormat#setTexts(List)}:The texts of the columns in a line],<br>
	 *            [{@link ReceiptTextFormat#setAscCharFormat(int)}:Digital letter font format],<br>
	 *            [{@link ReceiptTextFormat#setChineseCharFormat} :Chinese character font format]
	 * @param columnWidths column width
	 * @param printerPresenter (Carrying printer information, mainly obtain the maximum printable width)
	 * @return true is valid, false is invalid
	 */
	public boolean checkReceiptDataValidity(List<ReceiptTextFormat> content, int[] columnWidths, PrinterPresenterImpl printerPresenter){
		boolean isValid = false;
		
		//without any line of data, the content is invalid
		if(content != null && !content.isEmpty()){
			if(columnWidths != null && columnWidths.length !=0){//if the column was not defined or had no data, then the data is invalid
				isValid = true;
			}else{
				return isValid;
			}
		}else{
			return isValid;
		}
		
		// printerPresenter is only used once content and columnWidths have passed the null and
		// empty checks.
		int maxPrintableWidth = printerPresenter.getPrinterWidth();//the maximum printable width
		int allColumnWidthTotal = 0;//the actual total column width
		
		//Check whether a column width is not positive, and calculate the actual total column width
		for(int width : columnWidths){
			if(width <= 0){
				isValid = false;
				return isValid;
			}
			allColumnWidthTotal += width;
		}
		
		//If the total column width exceeds the maximum printable width, then the data is invalid
		if(allColumnWidthTotal > maxPrintableWidth){
			isValid = false;
			return isValid;
		}
		
		//Check whether every line has exactly the number of defined columns
		for(ReceiptTextFormat receiptFormat : content){
			List<String> texts = receiptFormat.getTexts();
			// Equal counts are what lets the print methods index columnWidths by the text index
			// without going out of range.
			if(texts ==null || texts.size()!=columnWidths.length){//missing texts or a different number of columns
				isValid = false;
				return isValid;
			}
			
		}
		return isValid;
	}
	
	/**
	 * Calculate the offset number of the next print data starting coordinates
	 * when in the middle areas of re-printing line, there is no splitting after printing;
	 * the rest of the space will be filled with spaces
	 * @param i index of the column
	 * @param textWidth this print data width
	 * @param columnWidths column width
	 * @return internal blank space
	 */
	public int calcNextTextOffset(int i, int textWidth, int[] columnWidths){
		int curColumnWidth = columnWidths[i];
		int endOffset = 0;
		if(textWidth <= curColumnWidth){
			endOffset = curColumnWidth-textWidth;
		}else{
			int k=i; //Locating the position of the column in this line
			while(k>=0){
				endOffset +=columnWidths[k];
				k--;
			}
		}
		return endOffset;
	}
	
	/**
	 * Print the split lines of a text, each new line starting at the coordinate position of the column
	 * @param leftOffset Starting offset of the first line
	 * @param nextLineOffset Starting offset of the following lines
	 * @param splitTexts split lines to print
	 * @param i index of the column
	 * @param columnWidths column width
	 * @param ascCharFormat Digital letter font format
	 * @param chineseCharFormat Chinese character font format
	 * @param printer java object of printer
	 * @return Inter-line space after the end of the line
	 * @throws Exception
	 */
	public int printSplitText(int leftOffset, int nextLineOffset, List<String> splitTexts, int i, int[] columnWidths
			, int ascCharFormat, int chineseCharFormat, Printer printer) throws Exception{
		for(int k = 0; k < splitTexts.size(); k++){
			if(k==0){//The first line keeps leftOffset
				printSpace(leftOffset, printer);
			}else{//The other split lines start at the column offset
				printSpace(nextLineOffset, printer);
			}
			String splitText = splitTexts.get(k);
			// The last split line is left open here so the following columns can print on the
			// same printed line; below, it is ended when they cannot.
			if((k!=splitTexts.size()-1)){//every line except the last one ends with a new line
				splitText+="\n";
			}
			printReceiptText(splitText, ascCharFormat, chineseCharFormat, printer);
		}
		boolean isLastColumn = (i == columnWidths.length-1);// Is it the last column
		
		// The last column ends the printed line, and so does a last split line wider than its
		// column, since the offset returned for it is then the next column's start on a new line;
		// otherwise the line is left open for the next column.
		if(isLastColumn || calcTextWidth(splitTexts.get(splitTexts.size()-1), ascCharFormat, chineseCharFormat) > columnWidths[i]){//End the printed line after the last column
			printReceiptText("\n", ascCharFormat, chineseCharFormat, printer);
		}
		
		return calcNextTextOffset(i, calcTextWidth(splitTexts.get(splitTexts.size()-1), ascCharFormat, chineseCharFormat), columnWidths);
		
	}
	
	/**
	 * Return to the split print data according to the width that can be printed in this column by column
	 * @param text Text to print
	 * @param leftColumnWidth left width
	 * @param ascCharFormat Digital letter font format
	 * @param chineseCharFormat Chinese character font format
	 * @return List<String> split data
	 */
	public List<String> getSplitTexts(String text, int leftColumnWidth, int ascCharFormat, int chineseCharFormat){
		int ascCharWidth = getAscCharWidth(ascCharFormat);
		int chineseCharWidth = getChineseCharWidth(chineseCharFormat);
		int curLength = 0;
		List<String> result = new ArrayList<String>();
		String needPrintText = text;
		while(needPrintText.length()>0){
			char [] tempChars = needPrintText.toCharArray();
			StringBuilder sb = new StringBuilder();
			// The width check runs before a character is appended, so the character that goes past
			// leftColumnWidth is taken back below unless it is the only one. With a width of 100
			// and 12-pixel characters, eight characters (96 pixels) go into a line.
			for(char c : tempChars){//while the collected characters are narrower than the left width, keep appending
				if(curLength < leftColumnWidth){
					sb.append(c);
					if(!Utils.isChinese(c)&&!Utils.isChinesePunctuation(c)){//if it is an English or digital character
						curLength +=ascCharWidth;//according to char format
					}else{
						curLength +=chineseCharWidth;//according to char format
					}
				}else{
					break;
				}
			}
			if(curLength > leftColumnWidth && sb.length() > 1){//the last character does not fit
				sb.setLength(sb.length()-1);
			}
			String lineText = sb.toString();
			result.add(lineText);
			// Re-cut according to the split data
			needPrintText = needPrintText.substring(lineText.length());
			curLength = 0;
		}
		return result;
	}
	
	/**
	 * True if the width of this line of characters exceeds the line width left from the column
	 * @param textWidth This line of characters width
	 * @param index index of column
	 * @param columnWidths column width
	 * @return true = the width of this line of characters exceeds the line width left from the column
	 */
	public boolean isOverflowOneline(int textWidth, int index, int[] columnWidths){
		return textWidth > getLeftColumnWidth(index, columnWidths);
	}
	
	/**
	 * @param index index of column
	 * @param columnWidths column width
	 * @return left width of one line
	 */
	public int getLeftColumnWidth(int index, int[] columnWidths){
		// Width from this column to the end of the line. Example: widths {100,80,120} and index 1
		// give 200.
		int leftColumnWidth = 0;//left width of one line
		for(int i = index;i<columnWidths.length;i++){
			leftColumnWidth += columnWidths[i];
		}
		return leftColumnWidth;
	}
	
	/**
	 * @param index index of column
	 * @param columnWidths column width
	 * @return now index offset width of one line
	 */
	public int getColumnOffset(int index, int[] columnWidths){
		// Starting pixel of this column. Index 0 gives 0, and index 2 with widths {100,80,120}
		// gives 180.
		int columnOffset = 0;//total width of the preceding columns
		for(int i = index;i>0;i--){
			columnOffset += columnWidths[i-1];
		}
		return columnOffset;
	}
	
	/**
	 * Split a text that does not fit into the rest of the line and print it according to the coordinate position of the column
	 * @param leftOffset Starting coordinate, format coordinate position
	 * @param text Text to print
	 * @param i index of the column
	 * @param columnWidths column width
	 * @param ascCharFormat Digital letter font format
	 * @param chineseCharFormat Chinese character font format
	 * @param printer java object of printer
	 * @return offset of the next print data
	 * @throws Exception
	 */
	public int printOverflowOneLineText(int leftOffset, String text,int i,int[] columnWidths
			,int ascCharFormat, int chineseCharFormat, Printer printer) throws Exception{
		int leftColumnWidth = getLeftColumnWidth(i, columnWidths);
		int columnOffset = getColumnOffset(i, columnWidths);
		List<String> splitTexts = getSplitTexts(text, leftColumnWidth, ascCharFormat, chineseCharFormat);
		// With an empty split list nothing is printed, and the column's own offset is returned.
		return splitTexts!=null&&!splitTexts.isEmpty()?printSplitText(leftOffset, columnOffset, splitTexts, i
				, columnWidths, ascCharFormat, chineseCharFormat, printer):getColumnOffset(i, columnWidths) ;
	}
	
	/**
	 * Print according to the specified list of lines
	 * @param content The text and style to print
	 * @param columnWidths column width
	 * @param printer The object provided by third party, to complete the printing
	 * @throws Exception
	 */
	public void printReceipt(List<ReceiptTextFormat> content, int[] columnWidths, Printer printer) throws Exception{
		// Expects content that passed checkReceiptDataValidity, so each line has one text per
		// entry in columnWidths.
		for(ReceiptTextFormat textformat : content){
			printOneLineOfReceipt(textformat.getTexts(), textformat.getAscCharFormat()
					, textformat.getChineseCharFormat(), columnWidths, printer);
		}
	}
	
	/**
	 * Print one line of the receipt, calculating the starting coordinate of each column:
	 * 1. Calculate the pixel length of this line of text<p>
	 * 2. Compare the length with the length that can be printed from the column to the end of the line<p>
	 * 3. If it is too long, it needs to be cut and re-filled in data according to the width of each column<p>
	 * @param textfl text that needs to print in a line
	 * @param ascCharFormat Digital letter font format
	 * @param chineseCharFormat Chinese character font format
	 * @param columnWidths column width
	 * @param printer java object of printer
	 * @throws Exception
	 */
	public void printOneLineOfReceipt(List<String> textfl, int ascCharFormat, int chineseCharFormat, int[] columnWidths, Printer printer) throws Exception{
		// Each receipt line starts at the left edge; leftOffset is never carried over from the
		// previous line.
		int leftOffset = 0;
		for(int i = 0; i < textfl.size();i++){
			int textWidth = calcTextWidth(textfl.get(i), ascCharFormat, chineseCharFormat);
			// Overflow is measured against the rest of the line from this column, not against the
			// column alone. A text that fits there is printed without splitting.
			if(isOverflowOneline(textWidth, i, columnWidths)){//Determine if it can fit on one line, resplit if it doesn't
				leftOffset = printOverflowOneLineText(leftOffset, textfl.get(i), i, columnWidths, ascCharFormat, chineseCharFormat, printer);
			}else{
				printSpace(leftOffset, printer);//Fill the space before this data
				// leftOffset carries the pixels still empty in this column into the next one.
				// Example: "ab" at 24 pixels in a 100-pixel column leaves 76, and printSpace fills
				// 72 of them with 9 spaces.
				leftOffset = calcNextTextOffset(i, textWidth, columnWidths);//Calculate the leftOffset of the next data
				
				// When the text is wider than its column but still fits in the rest of the line,
				// the line is ended here. calcNextTextOffset then gives the start of the next
				// column, so with widths {100,80,120} and i = 1 the next text starts 180 pixels in
				// on the new line.
				if((textWidth > columnWidths[i])||(i == textfl.size()-1)){//when the text is wider than the column or it is the last data in the line, end the line
					printReceiptText(textfl.get(i)+"\n", ascCharFormat, chineseCharFormat, printer);
				}else{
					printReceiptText(textfl.get(i), ascCharFormat, chineseCharFormat, printer);
				}
			}
		}
	}
}
