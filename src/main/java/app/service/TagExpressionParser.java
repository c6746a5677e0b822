/*
 * Turns a tag's stored expression into a list of things by scanning the text left to right and
 * combining query results with set operators. parseExpression takes one piece per recursive call:
 * an open paren, a name='value' term, an operator or a close paren. It pushes parens and operators
 * on operatorStack and each term's query result on resultStack, and reduceOperators folds the top
 * two results whenever an operator is on top. Each term becomes an ExpressionTerm whose resolved
 * type picks a ThingSys query; time values go through parseTimeRange and parseRelativeDate, and
 * terms naming other tags start a nested parser, with handleIds shared along the chain. evaluate
 * clears both stacks, runs the parse and pops the top result.
 */
package app.service;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Tag.TagType;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagExpressionParser 
{
	/**
	 * Shortened as parsing proceeds, because parseExpression trims each recognised piece off its
	 * front.
	 */
	public String expression;
	/**
	 * Queries for General and Inbox terms, and the self-reference checks in queryThings, read this
	 * tag through the enclosing instance.
	 */
	public Tag tag;
	
	/**
	 * Holds "(" markers and operator text that are still waiting for a right operand.
	 */
	public Stack<String> operatorStack = new Stack<String>();
	/**
	 * One query result per term; applyOperator combines two of them, changing the lists in place.
	 */
	public Stack<List<Thing>> resultStack = new Stack<List<Thing>>();
	
	/**
	 * Scratch state of parseExpression: the last term built and the last matcher used.
	 */
	public ExpressionTerm currentTerm;
	public Matcher m;
	
	/**
	 * The expression text is copied once here, so later changes to the tag's expression are not
	 * seen by this parser.
	 */
	public TagExpressionParser(Tag tag)
	{
		this.tag = tag;
		this.expression = tag.getExpression();
	}
	
	public static class TagExpressionPatterns 
	{
	    /**
	     * Anchored at the start of the remaining text; the match includes trailing spaces, which
	     * parseExpression trims off before pushing the operator.
	     */
	    public static final Pattern OPERATOR_PATTERN = Pattern.compile("^(?i)(\\+|\\-|&|and|minus|or)\\s*", Pattern.CASE_INSENSITIVE);
	    /**
	     * A word name, '=', then a value in double or single quotes in which a doubled quote stays
	     * part of the value. Group 1 is the quoted value with its quotes, e.g. 'it''s' for title =
	     * 'it''s'.
	     */
	    public static final Pattern TAG_VALUE_PATTERN = Pattern.compile(
	    		"^\\w+\\s*=\\s*(([\"](([^\"]|(?:\"\"))*)[\"])|(['](([^']|(?:''))*)[']))",
	    		Pattern.CASE_INSENSITIVE);
	    /**
	     * Unanchored and used with find(), so a unit word anywhere in a range part marks that part
	     * as relative, e.g. the "d" in "-3d".
	     */
	    public static final Pattern DATE_PATTERN = Pattern.compile(
	    		"(?i)(now|y|year|ty|thisYear|m|month|tm|thisMonth|w|week|tw|thisWeek|d|day|h|hour|minute)", Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * Inner (non-static) class, so each term can reach the enclosing parser's tag and expression.
	 */
	public class ExpressionTerm 
	{
	    public String name;
	    public String value;
	    public TagType type;

	    /**
	     * A doubled quote inside the value stands for one. For example, 'it''s' becomes it's.
	     */
	    public ExpressionTerm(String name, String value)
	    {
	        // Receives the whole matched term, e.g. "p = '1-3'", which is why the detectTagType
	        // patterns expect "=" and any text after the name.
	        this.name = name.trim();
	        this.value = value.replace("''", "'").replace("\"\"", "\"").trim();
	        // false skips the multi-term count, since only one term is ever passed here.
	        this.type = resolveTagType(this.name, false);
	    }
	    
	    @SuppressWarnings({ "unchecked", "rawtypes" })
	    public static List evaluate(ExpressionTerm t, Thing.ThingStatus status, List handleIds) throws Exception
		{
	    	return t.queryThings(status, handleIds);
		}
	    
	    /**
	     * Maps the term's type to one ThingSys query and returns that query's list; terms naming
	     * another tag evaluate that tag's own expression with a new parser.
	     */
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		public final List<Thing> queryThings(Thing.ThingStatus status, List<String> handleIds) throws Exception 
	    {
	    	ThingSys sys = new ThingSys();
	    	Tag tag;
	    	
	        switch (this.type) 
	        {
		        // Dir terms yield an empty list, so an "and" with them gives nothing, and an "or"
		        // gives just the other side.
		        case Dir:
		             return new ArrayList();
		        case Inbox:
		        case General:
		             // Uses the enclosing parser's tag id; the term's value is not read.
		             return sys.listByTag(TagExpressionParser.this.tag.getTagId(), status);
		        case AllThings:
		             return sys.getAllByStatus(status);                  
		        case InTime:
		        case FinishTime:
		        case CreateTime:
		        case EndTime:
		        case StartTime:
		        case ModifyTime:
		             // All time types share one range parse; for "-7d to now" the start is seven
		             // days back at start of day and the end is the current time.
		             Calendar[] range = parseTimeRange(this.value);
		             return sys.getThingsByTime(this.type, range[0], range[1], status);
		        case HasRemark:
		             return sys.getByHasBody(parseBoolean(this.value), status);
		        case HasInTime:
		             return sys.getByHasStart(parseBoolean(this.value), status);
		        case HasChild:
		             return sys.getByHasChildren(parseBoolean(this.value), status);
		        case HasParent:
		             return sys.getByHasParent(parseBoolean(this.value), status);
		        case HasTag:
		             return sys.getByHasTags(parseBoolean(this.value), status);
		        case TagName:
		             return sys.listByTagName(this.value, status);
		        case OutTimeTodo:
		             // Takes the current time and does not use the status argument.
		             return ThingSys.getOverdueTodos(Calendar.getInstance());
		        case Cycle:
		             return sys.getByIsOccurrence(parseBoolean(this.value), status);
		        case Alarm:
		             return sys.getByHasAlarm(parseBoolean(this.value), status);
		        case Title:
		             return sys.searchTitle(this.value, status);
		        case Remark:
		             return sys.searchRemark(this.value, status);
		        case Prority:
		             // "1-3" becomes "1~3" and selects priorities 1 to 3, while "2" selects
		             // priority 2 only; non-numeric text throws NumberFormatException.
		             String priority = this.value.toLowerCase().replace("to", "~").replace("-", "~");
		             if (priority.contains("~")) 
		             {
		                 String[] parts = priority.split("~");
		                 return sys.getByPriorityRange(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), status);
		             }
		             else 
		             {
		                 return sys.getThingsByPriority(Integer.parseInt(priority), status);
		             }
		        case TagFullName:
		             tag = TagSys.getByFullName(this.value);
		             if (tag == null) throw new Exception("the tag not exist:" + this.value + ";");
		             // A reference to this parser's own tag lists the things tagged with it
		             // directly rather than parsing the same expression again.
		             if(this.value.equals(TagExpressionParser.this.tag.getFullName()))
		            	 return sys.listByTag(tag.getTagId(), status); 
		             
		             // handleIds records every tag being expanded along the current chain. Seeing a
		             // tag twice means the expressions refer to each other, so evaluation stops
		             // instead of recursing forever.
		             if(handleIds.contains(tag.getTagId()))
		            	 throw new Exception("this tag express exist cyclic call:" + tag.getFullName() + ";");
		             // The id is added before the nested evaluation and removed after it, so
		             // sibling terms may name the same tag. A loop such as A naming B and B naming
		             // A is rejected by the check above.
		             handleIds.add(tag.getTagId());
		             
		             List<Thing> nested = new TagExpressionParser(tag).evaluate(status, handleIds);
		             handleIds.remove(tag.getTagId());
		             return nested; 
		        // Same flow as TagFullName, keyed by tag id instead of full name.
		        case TagId:
		             tag = TagSys.getById(this.value);
		             if (tag == null) throw new Exception("the tag not exist:" + this.value + ";");
		             
		             if(this.value.equals(TagExpressionParser.this.tag.getTagId()))
		            	 return sys.listByTag(tag.getTagId(), status); 
		             
		             if(handleIds.contains(tag.getTagId()))
		            	 throw new Exception("this tag express exist cyclic call:" + tag.getFullName() + ";");
		             handleIds.add(tag.getTagId());
		             
		             List<Thing> nestedById = new TagExpressionParser(tag).evaluate(status, handleIds);
		             handleIds.remove(tag.getTagId());
		             return nestedById; 
		        case Multiterm:
		        default:
		             // Multiterm and any type without a case, e.g. Status, fail here. At this
		             // point the expression field still holds the text starting at this term.
		             throw new Exception("this tag express error:" + TagExpressionParser.getExpression(TagExpressionParser.this) + ";");
	        }
	    }
	}
	
	public static boolean isOpenParen(String c) 
	{
	    // Full-width parentheses are accepted as well as ASCII ones.
	    return "(".equals(c) || "（".equals(c);
	}

	public static boolean isCloseParen(String c) 
	{
	    return ")".equals(c) || "）".equals(c);
	}
	
	public static Tag getTag(TagExpressionParser p) 
	{ 
		return p.tag; 
	}
	
	public static String getExpression(TagExpressionParser p) 
	{ 
		return p.expression; 
	}
	
	/**
	 * Parses with DateTime.parseFlexible; text without ":" counts as date-only, so a start gets
	 * DateTime.setDefaultTime's time and an end moves to end of day.
	 */
	public static Calendar parseDate(String dateStr, boolean isStart) throws Exception 
	{
	    try 
	    {   
	    	Calendar result = DateTime.parseFlexible(dateStr.trim());
	    	if(!dateStr.contains(":"))
	    	{
	    		if(isStart)
	    			result = DateTime.setDefaultTime(result);
	    		else
	    			result = DateTime.toEndOfDay(result);
	    	}
	    	
	        return result;
	    } 
	    catch (Exception e) 
	    {
	        // Any failure, including from the DateTime calls, is rethrown with the input text and
	        // without the original cause.
	        throw new Exception("date string format error:" + dateStr + ".");
	    }
	}
	
	public static Calendar[] parseTimeRange(String Range) throws Exception 
	{
	    // An empty range is rejected here.
	    if (Range.isEmpty()) throw new Exception("time string is null;");
	    
	    Calendar[] result = new Calendar[]{null, null};
	    // Only "To" and "to" are treated as separators besides "~".
	    String timeRange = Range.replace("To", "~").replace("to", "~");
	    // A single value serves as both ends, so "0d" covers today from start of day to end of
	    // day; with more than one separator, only the first two parts are used.
	    String[] parts = timeRange.contains("~") ? timeRange.split("~") : new String[]{timeRange, timeRange};

	    // Each end is parsed on its own, relative if it contains a unit word, absolute otherwise.
	    if (TagExpressionPatterns.DATE_PATTERN.matcher(parts[0]).find()) 
	        result[0] = parseRelativeDate(parts[0], true);
	    else 
	        result[0] = parseDate(parts[0], true);

	    if (TagExpressionPatterns.DATE_PATTERN.matcher(parts[1]).find()) 
	        result[1] = parseRelativeDate(parts[1], false);
	    else 
	        result[1] = parseDate(parts[1], false);

	    return result;
	}
	
	// 解析相对日期（如 "-3day", "1month"）
	public static Calendar parseRelativeDate(String relativeDate, boolean isStart) throws Exception 
	{
		// Starts from the current time; empty text or "now" returns it as it is.
		Calendar cal = Calendar.getInstance();
	    if(relativeDate.trim().isEmpty() || "now".equals(relativeDate.trim().toLowerCase()))
	    	return cal;
	    
	    if (cal == null) 
	        throw new Exception("calendar not is null.");

	    // "-3day" gives amount -3 and unit "day".
	    String[] parsed = parseNumberAndUnit(relativeDate.trim());
	    int amount = Integer.parseInt(parsed[0]);
	    String unit = parsed[1].toLowerCase();

	    // The unit is lowercased for the switch, but case "m" reads the original text to tell
	    // months from minutes.
	    switch (unit) 
	    {
	        case "y":
	        case "year": 
	        	// "2y" used as an end gives the same date two years on, at end of day.
	        	cal.add(Calendar.YEAR, amount); 		
	        	if (isStart)
		        	cal = DateTime.toStartOfDay(cal);
	        	else
	        		cal = DateTime.toEndOfDay(cal);
	        	break;
	        case "ty": 
	        case "thisyear": 
	        	// Moves to the first day of the year, then shifts by whole years; an end then adds
	        	// one year less one day to land on that year's last day.
	        	cal = DateTime.firstDayOfYear(cal);	        	
	        	cal.add(Calendar.YEAR, amount); 
	        	if (isStart) 
		        	DateTime.toStartOfDay(cal);
	        	else
	        	{
	        		cal.add(Calendar.YEAR, 1);
	        		cal.add(Calendar.DATE, -1); 
	        		DateTime.toEndOfDay(cal); 
	        	}
	        	break;
	        case "m": 
	            // "3M" shifts by months; "3m" falls through to the minute case below.
	            if("M".equals(parsed[1]))
	            {
		        	cal.add(Calendar.MONTH, amount);
		        	if (isStart)
		        		cal = DateTime.toStartOfDay(cal);
		        	else
		        		cal = DateTime.toEndOfDay(cal);
		        	break;
	            }
	            // a lowercase "m" means minutes
	        case "minute":  
		        cal.add(Calendar.MINUTE, amount); 
		        // Seconds are set to 0 for a start and 59 for an end, so "-5m" as a start is five
		        // minutes ago at second zero.
		        cal.set(Calendar.SECOND, isStart ? 0 : 59); 
		        cal.set(Calendar.MILLISECOND, 0); 
		        break;	            
	        case "month": 
	        	cal.add(Calendar.MONTH, amount);
	        	if (isStart)
	        		cal = DateTime.toStartOfDay(cal);
	        	else
	        		cal = DateTime.toEndOfDay(cal);
	        	break;
	        case "tm": 
	        case "thismonth": 
	        	// Shifts by months and then moves to the first day of that month; an end adds a
	        	// month less one day, giving the month's last day.
	        	cal.add(Calendar.MONTH, amount); 
	        	cal = DateTime.firstDayOfMonth(cal);
	        	if (isStart) 
		        	DateTime.toStartOfDay(cal);
	        	else 
	        	{
	        		cal.add(Calendar.MONTH, 1);
	        		cal.add(Calendar.DAY_OF_MONTH, -1); 
	        		DateTime.toEndOfDay(cal); 
	        	} 
	        	break;
	        case "week": 
	        	// A week is seven days per unit; "w" below does the same.
	        	cal.add(Calendar.DATE, amount * 7); 
	        	if (isStart)
	        		cal = DateTime.toStartOfDay(cal);
	        	else
	        		cal = DateTime.toEndOfDay(cal);
	        	break;
	        case "tw": 
	        case "thisweek":
	        	// Anchors the date with DateTime.weekDayOf and shifts by whole weeks; an end adds
	        	// six days to cover seven days.
	        	cal = DateTime.weekDayOf(cal);
	        	cal.add(Calendar.DATE, amount * 7); 
	        	if (isStart)
	        		DateTime.toStartOfDay(cal);
	        	else
	        	{
	        		cal.add(Calendar.DATE, 6); 	
	        		DateTime.toEndOfDay(cal);
	        	}
	        	break;
	        case "w": 
		        cal.add(Calendar.DATE, amount * 7); 
		        if (isStart)
		        	cal = DateTime.toStartOfDay(cal);
		        else
		        	cal = DateTime.toEndOfDay(cal);
		    	break;		        	
	        case "day": 
	        	cal.add(Calendar.DATE, amount);
	        	if (isStart)
	        		cal = DateTime.toStartOfDay(cal);
	        	else
	        		cal = DateTime.toEndOfDay(cal);
	        	break;
	        case "d": 
	        	cal.add(Calendar.DATE, amount);
	        	if (isStart)
	        		cal = DateTime.toStartOfDay(cal);
	        	else
	        		cal = DateTime.toEndOfDay(cal);
	        	break;
	        case "hour": 
	        	// Minutes and seconds become 0 for a start and 59 for an end, covering the whole
	        	// hour.
	        	cal.add(Calendar.HOUR, amount); 
	        	cal.set(Calendar.MINUTE, isStart ? 0 : 59);
	        	cal.set(Calendar.SECOND, isStart ? 0 : 59); 
	        	cal.set(Calendar.MILLISECOND, 0); 
	        	break;
	        case "h": 
	        	cal.add(Calendar.HOUR, amount); 
	        	cal.set(Calendar.MINUTE, isStart ? 0 : 59);
	        	cal.set(Calendar.SECOND, isStart ? 0 : 59); 
	        	cal.set(Calendar.MILLISECOND, 0); 
	        	break; 
	        default: 
	        	// Reached when a unit word is present but the unit text is not exactly one of the
	        	// cases, e.g. "2days".
	        	throw new Exception("date string format error:" + relativeDate.trim() + ".");
	    }
	    return cal;
	}
	
	/**
	 * Takes the first term at the start of the text and drops its outer quotes; doubled quotes are
	 * kept, so "t='a''b'" returns a''b.
	 */
	public static String extractTagValue(String tagExpression) throws Exception 
	{
	    Matcher m = TagExpressionPatterns.TAG_VALUE_PATTERN.matcher(tagExpression);
	    if (!m.find()) 
	        throw new Exception("get tag express value error:" + tagExpression + ";");
	    
	    String value = m.group(1);
	    return value.substring(1, value.length() - 1); 
	}
	
	/**
	 * Returns the lower bound of a single priority term, e.g. 2 for "p='2-4'"; other term types
	 * and any parse failure give 0.
	 */
	public static int parsePriority(String tagExpression) 
	{
	    if (resolveTagType(tagExpression, true) != TagType.Prority) 
	        return 0;
	    
	    try 
	    {
	        String priority = extractTagValue(tagExpression).toLowerCase();
	        priority = priority.replace("to", "~").replace("-", "~");
	        String[] parts = priority.split("~");
	        return Integer.parseInt(parts[0]); 
	    } 
	    catch (Exception e) 
	    {
	        return 0;
	    }
	}
	
	/**
	 * Reads the value of the first term whatever its name, then parses it as a time range.
	 */
	public static Calendar[] parseTagTimeRange(String tagExpression) throws Exception 
	{
	    String timeRange = extractTagValue(tagExpression);
	    return parseTimeRange(timeRange);
	}
	
	/**
	 * The first signed integer is the amount and the rest, with that number removed, is the unit;
	 * text without digits throws.
	 */
	public static String[] parseNumberAndUnit(String relativeDate) throws Exception 
	{
	    Pattern p = Pattern.compile("-?\\d+");
	    Matcher m = p.matcher(relativeDate);
	    if (!m.find()) 
	        throw new Exception("time parse error:" + relativeDate + ".");	    
	    return new String[]{m.group(), relativeDate.replace(m.group(),"").trim()};	     
	}

	/**
	 * Only "true", "1" and "t" count as true, ignoring case; any other value, including null, is
	 * false.
	 */
	public static boolean parseBoolean(String value) 
	{
	    return "true".equalsIgnoreCase(value) || 
	           "1".equalsIgnoreCase(value) || 
	           "t".equalsIgnoreCase(value);
	}
	
	/**
	 * The prefix checks run before any pattern, so their order decides the type; empty text counts
	 * as General.
	 */
	public static TagType resolveTagType(String name, boolean checkMultiTerm) 
	{
		if(name.isEmpty() || name.startsWith(TagType.General.name()))
			return TagType.General;
	    
	    if (name.startsWith(TagType.Dir.name())) 
	        return TagType.Dir;
	    
	    // Only texts shorter than 15 characters that start with AllThings are matched here; longer
	    // ones go on to the checks below.
	    if (name.startsWith(TagType.AllThings.name()) && name.length() < 15) 
	        return TagType.AllThings;
	    
	    if (name.startsWith(TagType.Inbox.name()) && name.length() < "Inbox".length() + 5)
	        return TagType.Inbox;
	    
	    if (name.startsWith(TagType.OutTimeTodo.name())) 
	        return TagType.OutTimeTodo;
	    
	    // With checkMultiTerm, a text holding two or more terms is classified as Multiterm before
	    // any single-term check.
	    if (checkMultiTerm) 
	    {
	        if (TagExpressionParser.containsMultipleTerms(name)) 
	            return TagType.Multiterm;
	        else
	        	return detectTagType(name);
	    }
	    else
	    	return detectTagType(name);
	}
	
	/**
	 * The first pattern that matches wins, ignoring case; the alternative must be followed
	 * directly by optional spaces and "=", so "tagName=" does not match the "t" alternative of
	 * title.
	 */
	public static TagType detectTagType(String name) 
	{
	    if (name.matches("^(?i)(inTime|time|in)\\s*=.*")) 
	        return TagType.InTime;
	    
	    if (name.matches("^(?i)(tagId|id)\\s*=.*")) 
	        return TagType.TagId;
	    
	    if (name.matches("^(?i)(allThings|all)\\s*=.*")) 
	        return TagType.AllThings;
	    
	    if (name.matches("^(?i)(prority|pr|p)\\s*=.*")) 
	        return TagType.Prority;
	    
	    if (name.matches("^(?i)(tagFullName|fullName|full|fn)\\s*=.*")) 
	        return TagType.TagFullName;
	    
	    if (name.matches("^(?i)(title|ti|t)\\s*=.*")) 
	        return TagType.Title;
	    
	    if (name.matches("^(?i)(startTime|start|st)\\s*=.*")) 
	        return TagType.StartTime;
	    
	    if (name.matches("^(?i)(endTime|end|et)\\s*=.*")) 
	        return TagType.EndTime;
	    
	    if (name.matches("^(?i)(finishTime|finish|ft)\\s*=.*")) 
	        return TagType.FinishTime;
	    
	    if (name.matches("^(?i)(createTime|create|ct)\\s*=.*")) 
	        return TagType.CreateTime;
	    
	    if (name.matches("^(?i)(modifyTime|modify|mt)\\s*=.*")) 
	        return TagType.ModifyTime;
	    
	    if (name.matches("^(?i)(tagName|name|tag|tn|n)\\s*=.*")) 
	        return TagType.TagName;
	    
	    if (name.matches("^(?i)(remark|re|r)\\s*=.*")) 
	        return TagType.Remark;
	    
	    if (name.matches("^(?i)(alarm|al)\\s*=.*")) 
	        return TagType.Alarm;
	    
	    if (name.matches("^(?i)(cycle|cy)\\s*=.*")) 
	        return TagType.Cycle;
	    
	    if (name.matches("^(?i)(hasRemark)\\s*=.*")) 
	        return TagType.HasRemark;
	    
	    if (name.matches("^(?i)(hasChild)\\s*=.*")) 
	        return TagType.HasChild;
	    
	    if (name.matches("^(?i)(hasTag)\\s*=.*")) 
	        return TagType.HasTag;
	    
	    if (name.matches("^(?i)(hasInTime)\\s*=.*")) 
	        return TagType.HasInTime;
	    
	    if (name.matches("^(?i)(hasParent)\\s*=.*")) 
	        return TagType.HasParent;
	    
	    if (name.matches("^(?i)(status|su|s)\\s*=.*")) 
	        return TagType.Status;
	    
	    // Any name not recognised above is treated as General, which lists the things of the
	    // parser's own tag.
	    return TagType.General;
	}
	
	/**
	 * Walks the text skipping ASCII parens, a term, more parens and an operator, and repeats while
	 * a term or operator was consumed. It returns true as soon as a second term is found, e.g. for
	 * "(a='1') or b='2'".
	 */
	public static boolean containsMultipleTerms(String expr) 
	{
	    String remaining = expr.trim();
	    boolean continueLoop = true;
	    int termCount = 0;

	    while (continueLoop) 
	    {
	        continueLoop = false;

	        while (remaining.startsWith("(") || remaining.startsWith(")")) 
	        {
	            remaining = remaining.substring(1).trim();
	        }

	        if (remaining.length() < 1) 
	            break;

	        Matcher termMatcher = TagExpressionPatterns.TAG_VALUE_PATTERN.matcher(remaining);
	        if (termMatcher.find()) 
	        {
	            String matched = termMatcher.group();
	            remaining = remaining.substring(matched.length()).trim();

	            if (++termCount > 1) 
	                return true;
	            continueLoop = true;
	        }

	        while (remaining.startsWith("(") || remaining.startsWith(")")) 
	        {
	            remaining = remaining.substring(1).trim();
	        }

	        Matcher opMatcher = TagExpressionPatterns.OPERATOR_PATTERN.matcher(remaining);
	        if (opMatcher.find()) 
	        {
	            String matchedOp = opMatcher.group();
	            remaining = remaining.substring(matchedOp.length()).trim();
	            continueLoop = true;
	        }
	    }

	    return termCount > 1;
	}

	/**
	 * Works on the lists in place and relies on Thing equality. For "or" with left [A,B] and right
	 * [B,C], B is removed from left and A is appended to right, giving [B,C,A].
	 */
	public final List<Thing> applyOperator(List<Thing> left, List<Thing> right, String operator) throws Exception 
	{
	    if (left == null) return null;
	    
	    String op = operator.trim().toLowerCase();
	    switch (op) 
	    {
	        case "&":
	        case "and":
	            left.retainAll(right); // 交集
	            return left;
	            
	        case "+":
	        case "or":
	        {
	        	left.removeAll(right); // 确保结果唯一
		    	right.addAll(left);
		    	return right;
	        }
	        
	        case "-":
	        case "minus":
	            // 差集操作
	            left.removeAll(right);
	            return left;
	            
	        default:
	            throw new Exception("op error:" + operator + ";");
	    }
	}
	
	/**
	 * Pops the right operand first, so the left one keeps its place for "minus". A "(" on top
	 * stops the fold, so terms inside a group wait for the close paren.
	 */
	public final void reduceOperators() throws Exception 
	{
	    if (resultStack.size() >= 2 && operatorStack.size() >= 1 &&
			operatorStack.peek().matches("^(?i)(\\+|\\-|&|and|minus|or)\\s*")) 
	    {
	        List<Thing> operand = resultStack.pop();
	        resultStack.push(applyOperator(resultStack.pop(), operand, operatorStack.pop()));
	        reduceOperators(); // 递归处理剩余操作
	    }
	}

	/**
	 * Each call tries, in this order, an open paren, a term, an operator and a close paren, then
	 * recurses while anything was consumed. For "(a='1' or b='2') & c='3'", a and b are combined
	 * at b, the paren pops, then c is combined with "&".
	 */
	@SuppressWarnings("unchecked")
	public final void parseExpression(Thing.ThingStatus status, List<String> handleIds) throws Exception 
	{
	    expression = expression.trim();
	    if (expression.isEmpty()) return;

	    boolean progressed = false;

	    if (isOpenParen(expression.substring(0, 1))) 
	    {
	        // Pushes an ASCII "(" even for a full-width one, so later checks compare against one
	        // form.
	        operatorStack.push("(");
	        expression = expression.substring(1).trim();
	        progressed = true;
	    }

	    if ((m = TagExpressionPatterns.TAG_VALUE_PATTERN.matcher(expression)).find()) 
	    {
	        String term = m.group();
	        String value = m.group(1);
	        // The outer quotes are dropped here; ExpressionTerm then collapses doubled quotes.
	        currentTerm = new ExpressionTerm(term, value.substring(1, value.length() - 1));
	        resultStack.push(ExpressionTerm.evaluate(currentTerm, status, handleIds));
	        // Folding right after each term gives strict left-to-right order with no precedence:
	        // "a or b and c" means (a or b) and c.
	        reduceOperators();
	        expression = expression.substring(term.length()).trim();
	        progressed = true;
	    }

	    if ((m = TagExpressionPatterns.OPERATOR_PATTERN.matcher(expression)).find()) 
	    {
	        String op = m.group();
	        expression = expression.substring(op.length()).trim();
	        operatorStack.push(op.trim());
	        progressed = true;
	    }

	    if (expression.isEmpty()) return;

	    if (isCloseParen(expression.substring(0, 1))) 
	    {
	        // A close paren must meet "(" on top of the operator stack; an operator left waiting
	        // there is a parse error.
	        if (isOpenParen(operatorStack.peek())) 
	        {
	            operatorStack.pop();
	            expression = expression.substring(1).trim();
	            reduceOperators();
	            progressed = true;
	        }
	        else
	        	throw new Exception("Tag parse error at:" + expression + ";");
	    }

	    if (progressed)
	    	parseExpression(status, handleIds);
	    else
	        throw new Exception("Tag parse error at:" + expression + ";");
	}
	
	/**
	 * Stacks are cleared so a parser can be evaluated again. handleIds is shared across nested tag
	 * evaluations and holds the tags currently being expanded.
	 */
	public List<Thing> evaluate(Thing.ThingStatus status, List<String> handleIds) throws Exception 
	{
	    if(tag == null)
	    	throw new Exception("the tag not exist.");
	    
	    operatorStack.clear();
		resultStack.clear();
		
	    // finish-time queries have to include finished things
	    boolean v = expression.matches("(?i).*(finishTime|finish|ft)\\s*=.*");
	    // A finish-time term anywhere switches the whole expression, every other term included, to
	    // ThingStatus.All.
	    parseExpression(v ? Thing.ThingStatus.All : status, handleIds);
	    // An empty expression pushes nothing, so this pop throws EmptyStackException.
	    return resultStack.pop();
	}
}
