/*
 * Account summary: a total amount plus a list of Statement entries, both filled by load from JSON.
 */
package com.solnelix.runningman.service.pojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementInfo {
    private double amount;
    private List<Statement> statements;

    public StatementInfo() {
        statements = new ArrayList<Statement>();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    public void setStatements(List<Statement> statements) {
        this.statements = statements;
    }

    public boolean load(JSONObject obj) {
        boolean success = false;
        try {
            // amount is read as a string and then parsed, so text like "12.50" works; non-numeric
            // text makes load return false.
            amount = Double.parseDouble(obj.getString("amount"));
            JSONArray detail = obj.getJSONArray("detail");
            // Entries are appended without clearing the list, so a second load adds to the first;
            // a failure partway keeps the entries added so far.
            for (int i = 0; i < detail.length(); i++) {
                Statement statement = new Statement();
                JSONObject statementObj = detail.getJSONObject(i);
                // Type codes 1, 2 and 3 map to RUNNING, WITHDRAW and AWARD; any other code leaves
                // the type unset.
                switch (statementObj.getInt("type")) {
                    case 1:
                        statement.setType(StatementType.RUNNING);
                        break;
                    case 2:
                        statement.setType(StatementType.WITHDRAW);
                        break;
                    case 3:
                        statement.setType(StatementType.AWARD);
                        break;
                }
                statement.setTitle(statementObj.getString("title"));
                statement.setAmount(statementObj.getDouble("amount"));
                statement.setBalance(statementObj.getDouble("balance"));
                statement.setCtime(statementObj.getLong("ctime"));
                statements.add(statement);
            }
            // Reached only when every entry has parsed; any exception leaves success false and is
            // not logged.
            success = true;
        } catch (Exception e) {
        }
        return success;
    }
}
