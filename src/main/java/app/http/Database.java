/*
 * Generates random UUID strings and builds SQL string literals: quoteSql wraps a value in single
 * quotes as is, escapeSqlQuotes doubles each single quote, and escapeAndQuote does both, so O'Neil
 * becomes 'O''Neil'. Null gives the empty literal '' or an empty string. The remaining methods
 * only delegate to these.
 */
package app.http;

import java.util.UUID;

public final class Database {

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static String quoteSql(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value + "'";
    }

    public static String escapeSqlQuotes(String value) {
        String str = value != null ? value : "";
        str = str.replaceAll("\'", "\'\'");
        return str;
    }

    public static String escapeAndQuote(String value) {
        if (value == null) return "''";
        String sql = "'" + value.replaceAll("\'", "\'\'") + "'";
        return sql;
    }

    public static String newId() {
        return randomUuid();
    }

    public static String escape(String value) {
        return escapeSqlQuotes(value);
    }

    public static String escapeSql(String value) {
        return escapeSqlQuotes(value);
    }

    public static String quote(String value) {
        return quoteSql(value);
    }

    public static String quoteEscaped(String value) {
        return escapeAndQuote(value);
    }

    public static String toSqlValue(String value) {
        return escapeAndQuote(value);
    }
}
