/*
 * Turns a page template given as nested JSON into a flat list of positioned text items, then fills
 * the placeholders in those items with record values. resolveTemp runs first: it reads
 * tempContent.Pages in order and yields items, with nested components ordered by top and then
 * left. getRealData then walks that list. It resolves {Alias.Column} fields from the first record
 * and turns runs of {x.Alias.Column} into tables of rows, marking the table cells it uses with
 * isReso in the shared list. checkNull walks the result in place, while getLength and subStringCN
 * measure and cut text in width units, where a character above code point 255 counts as two.
 */
package cn.ralledor.national.deviceapisample.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrintUtils {
	
	/**
	 * 格式化为小数点后两位
	 */
	private static DecimalFormat formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		
	/**
	 * 转换为实际数据
	 * @param printtemp
	 * @param reladata
	 * @param entdata
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray getRealData(ArrayList<JSONObject> printtemp,JSONObject reladata,JSONObject entdata) throws JSONException{
		// The output holds, in template order, one object {name, column, value} per single-field
		// placeholder and one array of rows per table run, each row being an array of such
		// objects.
		JSONArray dataarray = new JSONArray();
		for(int i=0;i<printtemp.size();i++){
			// Items already used as table cells carry isReso and are skipped; since the flag is
			// set on printtemp itself, a second call on the same list yields no tables for those
			// cells.
			if(!printtemp.get(i).has("isReso")){
				if(printtemp.get(i).getString("text").contains("{")){
					// The placeholder is the text between the first { and the next }, so
					// "{Order.No}" gives "Order.No" with two dot-parts, while "{t.Order.No}" has
					// three and starts a table.
					String value = printtemp.get(i).getString("text").split("\\{")[1].split("\\}")[0];
					if(value.split("\\.").length==2){
						JSONObject obj = new JSONObject();
						String alias=value.split("\\.")[0];
						// DataSources and Columns are objects keyed "0", "1" and so on, so the
						// index is turned into a key; a lookup by alias stops at the first match,
						// and an alias with no match adds nothing.
						for(int ds=0;ds<reladata.getJSONObject("DataSources").length();ds++){
							if(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Alias").equals(alias)){
								String column=value.split("\\.")[1];
								for(int col=0;col<reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").length();col++){
									if(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Alias").equals(column)){
										String entname = reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Name");
										obj.put("name", column);
										obj.put("column", reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Name"));
										int needempty=0;
										if(entdata.optJSONArray(entname)==null||entdata.optJSONArray(entname).length()==0){
											needempty=1;
										}
										if(needempty==1){
											obj.put("value", " ");
										}else{
											// A single field always reads the first record of the
											// source's array in entdata, and optString gives ""
											// for a column that record lacks.
											obj.put("value",entdata.getJSONArray(entname).getJSONObject(0).optString(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Name")));
										}
										dataarray.put(obj);
										break;
									}
								}
								break;
							}
						}
					}else if(value.split("\\.").length==3){
						// For a table the first dot-part is ignored; the row count comes from the
						// data source named by the first cell's alias, and it stays 0 when no
						// source matches, which adds an empty rows array.
						JSONArray rows = new JSONArray();
						int rowslength=0;
						String alias = value.split("\\.")[1];
						int needempty=0;
						for(int ds=0;ds<reladata.getJSONObject("DataSources").length();ds++){
							if(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Alias").equals(alias)){
								// When the data source has no array in entdata, or an empty one, one
								// row of single-space values is still built, so the table keeps its
								// layout.
								if(entdata.optJSONArray(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Name"))==null||entdata.optJSONArray(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Name")).length()==0){
									needempty=1;
									rowslength=1;
								}else{
									rowslength = entdata.getJSONArray(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Name")).length();
								}
								break;
							}
						}
						// Each row rescans the same run of consecutive three-part placeholders
						// starting at i, so 3 cells and 4 records give 4 rows of 3 objects. The
						// run ends at the first item whose text has no three-part placeholder, and
						// because resolveTemp orders items by top and then left, a row's cells
						// come from left to right.
						for(int row=0;row<rowslength;row++){
							JSONArray rowdata = new JSONArray();
							for(int j=i;(j<printtemp.size()&&printtemp.get(j).getString("text").contains("{")&&printtemp.get(j).getString("text").split("\\{")[1].split("\\}")[0].split("\\.").length==3);j++){
								alias = printtemp.get(j).getString("text").split("\\{")[1].split("\\}")[0].split("\\.")[1];
								for(int ds=0;ds<reladata.getJSONObject("DataSources").length();ds++){
									if(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Alias").equals(alias)){
										String column=printtemp.get(j).getString("text").split("\\{")[1].split("\\}")[0].split("\\.")[2];
										for(int col=0;col<reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").length();col++){
											if(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Alias").equals(column)){
												JSONObject obj = new JSONObject();
												String entname = reladata.getJSONObject("DataSources").getJSONObject(ds+"").getString("Name");
												obj.put("name", column);
												obj.put("column", reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Name"));
												if(needempty==1){
													obj.put("value", " ");
												}else{
													obj.put("value",entdata.getJSONArray(entname).getJSONObject(row).optString(reladata.getJSONObject("DataSources").getJSONObject(ds+"").getJSONObject("Columns").getJSONObject(col+"").getString("Name")));
												}
												// Marking the cell stops the outer loop from
												// handling it again as the start of a new table.
												printtemp.get(j).put("isReso", true);
												rowdata.put(obj);
												break;
											}
										}
										break;
									}
								}
							}
							rows.put(rowdata);
						}
						dataarray.put(rows);
					}
				}
			}
		}
		
		return dataarray;
	}
	
	/**
	 * 解析模板数据
	 * @param tempdata
	 * @param templength
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<JSONObject> resolveTemp(JSONObject tempdata,int templength) throws JSONException{
		try{
			ArrayList<JSONObject> printtemp = new ArrayList<JSONObject>();
			// Pages follow one another: the running height goes on from page to page.
			double height=0;
			// Pages are read as keys "0" to templength-1, and a missing page key throws a
			// JSONException.
			for(int t=0;t<templength;t++){
				JSONObject component1 = tempdata.getJSONObject("tempContent").getJSONObject("Pages").getJSONObject(t+"").getJSONObject("Components");
				int com1length = component1.length();
				int com2length;
				for(int c1=0;c1<com1length;c1++){
					if(component1.getJSONObject(c1+"").has("Components")){
						JSONObject component2 = component1.getJSONObject(c1+"").getJSONObject("Components");
						com2length = component2.length();
						for(int c2=0;c2<com2length;c2++){
							JSONObject item = new JSONObject();
							// ClientRectangle is read as comma-separated x, y, width and height,
							// and the second ;-separated part of Font is parsed as an int.
							item.put("font", Integer.parseInt(component2.getJSONObject(c2+"").getString("Font").split(";")[1]));
							item.put("text", component2.getJSONObject(c2+"").getJSONObject("Text").getString("Value"));
							// Each coordinate is rounded to two decimals through formatter and
							// parsed back, so 3.456 becomes 3.46, and the US symbols keep the
							// decimal point a dot that parseDouble accepts. top is offset by the
							// heights of the containers already passed, and left is shifted 0.3 to
							// the left.
							item.put("top", Double.parseDouble(formatter.format(Double.parseDouble(component2.getJSONObject(c2+"").getString("ClientRectangle").split(",")[1])+height)));
							item.put("left", Double.parseDouble(formatter.format(Double.parseDouble(component2.getJSONObject(c2+"").getString("ClientRectangle").split(",")[0])-0.3)));
							item.put("width", Double.parseDouble(formatter.format(Double.parseDouble(component2.getJSONObject(c2+"").getString("ClientRectangle").split(",")[2]))));
							// Insertion keeps the list ordered by top and then left: the item goes
							// before the first one lower on the page, or before one on the same
							// top but further right. With tops 10 and 20, an item at 15 lands
							// between them; ties in both keep arrival order, and an item lower
							// than all others goes last.
							if(printtemp.size()>0){
								int flag1=0;
								for(int p=0;p<printtemp.size();p++){
									if(printtemp.get(p).getDouble("top")>=item.getDouble("top")){
										if(printtemp.get(p).getDouble("top")==item.getDouble("top")){
											if(printtemp.get(p).getDouble("left")>item.getDouble("left")){
												printtemp.add(p,item);
												flag1=1;
												break;
											}
										}else{
											printtemp.add(p,item);
											flag1=1;
											break;
										}
									}
								}
								if(flag1==0){
									printtemp.add(item);
								}
							}else{
								printtemp.add(item);
							}
						}
						// After a container's children, its own height is added so that the
						// following components sit below it.
						height= Double.parseDouble(formatter.format(Double.parseDouble(component1.getJSONObject(c1+"").getString("ClientRectangle").split(",")[3])+height));
					}else if(component1.getJSONObject(c1+"").has("Text")){
						// A direct text component is appended at the end of the list rather than
						// sorted in, and it does not advance height.
						JSONObject item = new JSONObject();
						item.put("font", component1.getJSONObject(c1+"").getString("Font").split(";")[1]);
						item.put("text", component1.getJSONObject(c1+"").getJSONObject("Text").getString("Value"));
						item.put("top", Double.parseDouble(formatter.format(Double.parseDouble(component1.getJSONObject(c1+"").getString("ClientRectangle").split(",")[1])+height)));
						item.put("left", Double.parseDouble(formatter.format(Double.parseDouble(component1.getJSONObject(c1+"").getString("ClientRectangle").split(",")[0])-0.3)));
						item.put("width", Double.parseDouble(formatter.format(Double.parseDouble(component1.getJSONObject(c1+"").getString("ClientRectangle").split(",")[2]))));
						printtemp.add(item);
					}
				}
			}
			return printtemp;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 判断打印数据项是否为空，处理空字符
	 * @param data
	 * @return
	 * @throws JSONException 
	 */
	public static JSONArray checkNull(JSONArray data) throws JSONException{
		// Walks nested arrays such as getRealData's output and changes objects in place, returning
		// the same array; any element that is not an array must be an object with a string value,
		// or a JSONException is thrown.
		for(int i=0;i<data.length();i++){
			if(data.optJSONArray(i)==null){
				if(data.getJSONObject(i).getString("value").isEmpty()){
					data.getJSONObject(i).put("value", "");
				}
			}else{
				checkNull(data.getJSONArray(i));
			}
		}
		return data;
	}
	
	/**
	 * Counts display width: each char whose code point is 0 to 255 counts 1 and any other counts
	 * 2, so "中a" gives 3.
	 */
	public static int getLength(String str){
		int length=0;
		for(int i=0;i<str.length();i++){
			int ascii = Character.codePointAt(str, i);
			 if (ascii >= 0 && ascii <= 255)
				 length += 1;
			 else 
				 length += 2;
		}
		return length;
	}
	
	/**
	 * Cuts str to at most lengthData width units. str must have at least lengthData characters, or
	 * substring throws. index is the number of characters taken, where the rest starts: with
	 * "中文ab" and 3, the result is "中" with index 1.
	 */
	public static JSONObject subStringCN(String str,int lengthData) throws JSONException{
		String newstr = "";
		int index=0;
		JSONObject obj = new JSONObject();
		// i counts the characters taken while the local index counts the width used; the loop
		// stops before the first character that would push the width past lengthData.
		for(int i=0;i<lengthData;i++){
			String word = str.substring(i, i+1);
			if(getLength(word)==2){
				if((index+2)<=lengthData){
					index+=2;
				}else{
					obj.put("str", newstr);
					obj.put("index", i);
					return obj;
				}
			}else if((index+1)<=lengthData){
				index+=1;
			}else{
				obj.put("str", newstr);
				obj.put("index", i);
				return obj;
			}
			newstr+=word;
		}
		obj.put("str", newstr);
		// The end is reached only when all lengthData characters fit, which means all are
		// single-width, so "abcd" with 3 gives "abc" and index 3.
		obj.put("index", lengthData);
		return obj;
	}
	
	/**
	 * Returns a new, empty JSONObject whatever obj holds; obj is only read, and when key "0" is
	 * present and not null, a missing tempContent object or Pages array makes the call throw.
	 */
	public static JSONObject resolveJson(JSONObject obj) throws JSONException{
		JSONObject resv = new JSONObject();
		if(!obj.isNull("0")){
			for(int i=0;i<obj.length();i++){
				if(obj.has("tempContent")){
					obj.getJSONObject("tempContent").getJSONArray("Pages").length();
				}
			}
		}
		return resv;
	}
	
	/**
	 * Returns a new, empty JSONArray without reading obj.
	 */
	public static JSONArray resolveJson(JSONArray obj) throws JSONException{
		JSONArray resv = new JSONArray();
		
		return resv;
	}
	
}
