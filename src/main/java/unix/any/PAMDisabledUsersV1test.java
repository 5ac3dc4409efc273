/*
 * Runs the inherited collector unchanged but renames each of its tables, both in the table
 * definitions and in the returned data messages, while messages for ERROR_LOG keep their table.
 * The new names are worked out once in the constructor and reused by position.
 */
package unix.any;

import com.ibm.jac.Message;

public class PAMDisabledUsersV1test extends PAMDisabledUsersV1 {

	private String[] tableNames;

	private String modifyTableName(String tableName) {

		// Worked example: "ABC_V1" gives idx 3, so the result is "ABC_" + "T" + "1" = "ABC_T1"; a
		// name without "_V", such as "XYZ", becomes "$YZ".
		int idx = tableName.lastIndexOf("_V");
		
		if (idx == -1) {
			return "$" + tableName.substring(1);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(tableName.substring(0, idx + 1));
		sb.append("T");
		sb.append(tableName.substring(idx + 2));
		return sb.toString();
	}

	public PAMDisabledUsersV1test() {
		CollectorTable[] stockTables = super.getTables();
		tableNames = new String[stockTables.length];
		for (int i = 0; i < stockTables.length; i++) {
			tableNames[i] = modifyTableName(stockTables[i].getTableName());
		}
	}

	/**
	 * This function returns all the tables to be written
	 */
	public CollectorTable[] getTables() {

		CollectorTable[] stockTables = super.getTables();
		CollectorTable[] newTables = new CollectorTable[stockTables.length];
		
		for (int i = 0; i < newTables.length; i++) {
		
			newTables[i] = new CollectorTable(tableNames[i]);
			
			for (int j = 0; j < stockTables[i].getColumns().size(); j++) {
				newTables[i].addColumn((CollectorTable.Column) stockTables[i].getColumns().get(j));
			}
		}
		
		return newTables;
	}

	public Message[] executeV2() {
		Message[] stockMessages = super.executeV2();
		for (int i = 0; i < stockMessages.length; i++) {
			// Renaming goes by position, so message i must belong to table i of getTables.
			if (!stockMessages[i].getTable().equals("ERROR_LOG")) {
				stockMessages[i].setTable(tableNames[i]);
			}
		}

		return stockMessages;
	}
	
}
