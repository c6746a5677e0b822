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
}
