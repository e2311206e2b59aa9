/*
 * Stand-in for SQL Server (posdb): splits the client's T-SQL batches into statements and rewrites only
 * the constructs of the client's SQL that H2 (MODE=MSSQLServer) lacks: the bitwise operators & | ^ with
 * T-SQL precedence, 0x.. integer literals, @@IDENTITY, isnull(<datetime subquery>, 0), and the
 * driver's @Pn parameters. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class SqlRewriter {
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("select", "from", "where", "and",
			"or", "not", "in", "exists", "values", "when", "then", "else", "case", "on", "as", "by", "having", "is",
			"like", "between", "set", "into", "union", "all", "any", "some", "join", "top", "end", "return",
			"distinct"));
	private static final Set<String> STATEMENTS = new HashSet<String>(Arrays.asList("select", "insert", "update",
			"delete", "exec", "execute", "set", "if", "declare"));
	private static final Pattern DATETIME_SUBQUERY = Pattern.compile(
			"(?is)\\(\\s*select\\s+(min|max)\\s*\\(\\s*[\\w.\\[\\]]*(time|date)\\]?\\s*\\).*");

	/** A token: kind ' ' blank/comment, 'w' word, 'q' quoted name, 's' string, 'n' number, 'x' hex, else punctuation. */
	static final class Tok {
		final char k;
		String t;

		Tok(char k, String t) {
			this.k = k;
			this.t = t;
		}

		boolean is(String word) {
			return k == 'w' && t.equalsIgnoreCase(word);
		}
	}

	/** A parenthesised group of nodes, or (items == null) one token. */
	private static final class Node {
		Tok tok;
		List<Node> items;

		Node(Tok tok) {
			this.tok = tok;
		}

		Node(List<Node> items) {
			this.items = items;
		}

		boolean blank() {
			return tok != null && tok.k == ' ';
		}

		boolean operand() {
			return items != null || tok.k == 'w' && !KEYWORDS.contains(tok.t.toLowerCase(Locale.ROOT))
					|| tok.k == 'q' || tok.k == 'n' || tok.k == 's' || tok.k == 'e';
		}
	}

	private SqlRewriter() {
	}

	static List<Tok> tokens(String sql) {
		List<Tok> out = new ArrayList<Tok>();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int j = i + 1;
			char k;
			if (Character.isWhitespace(c)) {
				while (j < n && Character.isWhitespace(sql.charAt(j)))
					j++;
				k = ' ';
			} else if (c == '-' && j < n && sql.charAt(j) == '-') {
				while (j < n && sql.charAt(j) != '\n')
					j++;
				k = ' ';
			} else if (c == '/' && j < n && sql.charAt(j) == '*') {
				int e = sql.indexOf("*/", j + 1);
				j = e < 0 ? n : e + 2;
				k = ' ';
			} else if (c == '\'' || (c == 'N' || c == 'n') && j < n && sql.charAt(j) == '\'') {
				j = c == '\'' ? j : j + 1;
				while (j < n && (sql.charAt(j) != '\'' || j + 1 < n && sql.charAt(j + 1) == '\''))
					j += sql.charAt(j) == '\'' ? 2 : 1;
				j = Math.min(n, j + 1);
				k = 's';
			} else if (c == '[' || c == '"') {
				char close = c == '[' ? ']' : '"';
				while (j < n && (sql.charAt(j) != close || j + 1 < n && sql.charAt(j + 1) == close))
					j += sql.charAt(j) == close ? 2 : 1;
				j = Math.min(n, j + 1);
				k = 'q';
			} else if (c == '0' && j < n && (sql.charAt(j) == 'x' || sql.charAt(j) == 'X')) {
				j++;
				while (j < n && Character.digit(sql.charAt(j), 16) >= 0)
					j++;
				k = 'x';
			} else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(sql.charAt(j))) {
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.'
						|| (sql.charAt(j) == '+' || sql.charAt(j) == '-')
								&& Character.toLowerCase(sql.charAt(j - 1)) == 'e'))
					j++;
				k = 'n';
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_@#$".indexOf(sql.charAt(j)) >= 0))
					j++;
				k = 'w';
			} else if ("(),;.".indexOf(c) >= 0) {
				k = c;
			} else {
				if (j < n && "<>!=".indexOf(c) >= 0 && "<>=".indexOf(sql.charAt(j)) >= 0)
					j++;
				k = 'o';
			}
			out.add(new Tok(k, sql.substring(i, j)));
			i = j;
		}
		return out;
	}

	/**
	 * The statements of a batch: split at ';' and after the VALUES list of an INSERT when a new
	 * statement follows without ';' ("insert ... values(...) select @@IDENTITY").
	 */
	static List<String> split(String sql) {
		List<String> out = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		boolean afterValues = false;
		boolean valuesDone = false;
		for (Tok t : tokens(sql)) {
			if (depth == 0 && t.k == 'w' && valuesDone && STATEMENTS.contains(t.t.toLowerCase(Locale.ROOT))) {
				add(out, cur);
				afterValues = false;
			}
			if (t.k != ' ')
				valuesDone = false;
			if (t.k == ';' && depth == 0) {
				add(out, cur);
				afterValues = false;
				continue;
			}
			if (t.k == '(')
				depth++;
			else if (t.k == ')' && --depth == 0 && afterValues)
				valuesDone = true;
			else if (depth == 0 && t.is("values"))
				afterValues = true;
			cur.append(t.t);
		}
		add(out, cur);
		return out;
	}

	private static void add(List<String> out, StringBuilder cur) {
		if (cur.toString().trim().length() > 0)
			out.add(cur.toString().trim());
		cur.setLength(0);
	}

	/**
	 * The H2 form of one statement. References to the names in params (the driver's @P0, @P1, ...)
	 * become '?', and paramOrder receives the referenced names in the order of the '?'.
	 */
	static String rewrite(String stmt, Set<String> params, List<String> paramOrder) {
		List<Node> root = new ArrayList<Node>();
		List<List<Node>> stack = new ArrayList<List<Node>>();
		stack.add(root);
		for (Tok t : tokens(stmt)) {
			List<Node> top = stack.get(stack.size() - 1);
			if (t.k == 'w' && t.t.equalsIgnoreCase("@@identity")) {
				// SCOPE_IDENTITY() gives only the identity made in the current scope, unlike SQL
				// Server's @@IDENTITY, which also gives one made by a trigger.
				t = new Tok('e', "SCOPE_IDENTITY()");
			} else if (t.k == 'w' && params.contains(t.t.toLowerCase(Locale.ROOT))) {
				paramOrder.add(t.t.toLowerCase(Locale.ROOT));
				t = new Tok('e', "?");
			} else if (t.k == 'x' && t.t.length() > 2 && t.t.length() <= 10) {
				// Here 0x.. becomes an int, unlike SQL Server, where it is a binary constant: one
				// to eight hex digits are read as a signed int, so 0xFFFFFFFF gives -1, and longer
				// literals go to H2 unchanged.
				t = new Tok('n', String.valueOf((int) Long.parseLong(t.t.substring(2), 16)));
			}
			if (t.k == '(') {
				List<Node> group = new ArrayList<Node>();
				top.add(new Node(group));
				stack.add(group);
			} else if (t.k == ')' && stack.size() > 1) {
				stack.remove(stack.size() - 1);
			} else {
				top.add(new Node(t));
			}
		}
		transform(root);
		StringBuilder sb = new StringBuilder();
		render(root, sb);
		return sb.toString();
	}

	private static void transform(List<Node> list) {
		for (Node node : list) {
			if (node.items != null)
				transform(node.items);
		}
		fixIsNull(list);
		for (int i = 0; i < list.size(); i++) {
			Node op = list.get(i);
			if (op.tok == null || op.tok.k != 'o' || "&|^".indexOf(op.tok.t) < 0 || op.tok.t.length() != 1)
				continue;
			// Each operator takes only its nearest operands, so a + b & c becomes a + BITAND(b,
			// c), unlike SQL Server, which gives + and & the same precedence and reads it as (a +
			// b) & c.
			int start = prev(list, i);
			if (start < 0 || !list.get(start).operand())
				continue;
			if (list.get(start).items != null) {
				int f = prev(list, start);
				if (f >= 0 && list.get(f).tok != null && list.get(f).tok.k == 'w' && list.get(f).operand())
					start = f;
			}
			start = chainBack(list, start);
			int end = next(list, i);
			if (end < 0)
				continue;
			if (list.get(end).tok != null && "-~".equals(list.get(end).tok.t))
				end = next(list, end);
			if (end < 0 || !list.get(end).operand())
				continue;
			while (next(list, end) >= 0 && list.get(next(list, end)).tok != null && list.get(next(list, end)).tok.k == '.')
				end = next(list, next(list, end));
			if (list.get(end).tok != null && list.get(end).tok.k == 'w' && next(list, end) >= 0
					&& list.get(next(list, end)).items != null)
				end = next(list, end);
			String func = op.tok.t.equals("&") ? "BITAND" : op.tok.t.equals("|") ? "BITOR" : "BITXOR";
			StringBuilder left = new StringBuilder();
			render(list.subList(start, i), left);
			StringBuilder right = new StringBuilder();
			render(list.subList(i + 1, end + 1), right);
			List<Node> span = list.subList(start, end + 1);
			span.clear();
			span.add(new Node(new Tok('e', " " + func + "(" + left.toString().trim() + ", " + right.toString().trim() + ")")));
			i = start;
		}
	}

	private static int chainBack(List<Node> list, int start) {
		int dot = prev(list, start);
		while (dot >= 0 && list.get(dot).tok != null && list.get(dot).tok.k == '.') {
			int name = prev(list, dot);
			if (name < 0)
				break;
			start = name;
			dot = prev(list, name);
		}
		return start;
	}

	/** isnull((select min(xTime) ...), 0): T-SQL turns the 0 into 1900-01-01, H2 cannot mix the types. */
	private static void fixIsNull(List<Node> list) {
		for (int i = 0; i + 1 < list.size(); i++) {
			Node word = list.get(i);
			int g = next(list, i);
			if (word.tok == null || !word.tok.is("isnull") || g < 0 || list.get(g).items == null)
				continue;
			List<Node> args = list.get(g).items;
			int comma = -1;
			for (int j = 0; j < args.size(); j++) {
				if (args.get(j).tok != null && args.get(j).tok.k == ',')
					comma = j;
			}
			if (comma < 0)
				continue;
			StringBuilder first = new StringBuilder();
			render(args.subList(0, comma), first);
			StringBuilder second = new StringBuilder();
			render(args.subList(comma + 1, args.size()), second);
			if (second.toString().trim().equals("0") && DATETIME_SUBQUERY.matcher(first.toString().trim()).matches()) {
				List<Node> tail = args.subList(comma + 1, args.size());
				tail.clear();
				tail.add(new Node(new Tok('e', " CAST('1900-01-01' AS DATETIME)")));
			}
		}
	}

	private static int prev(List<Node> list, int i) {
		for (i--; i >= 0; i--) {
			if (!list.get(i).blank())
				return i;
		}
		return -1;
	}

	private static int next(List<Node> list, int i) {
		for (i++; i < list.size(); i++) {
			if (!list.get(i).blank())
				return i;
		}
		return -1;
	}

	private static void render(List<Node> list, StringBuilder sb) {
		for (Node node : list) {
			if (node.items == null) {
				sb.append(node.tok.t);
			} else {
				sb.append('(');
				render(node.items, sb);
				sb.append(')');
			}
		}
	}
}
