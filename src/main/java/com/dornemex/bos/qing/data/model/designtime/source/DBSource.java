/*
 * Describes a database source: its type, its connection settings and two name-keyed entity lists,
 * user SQLs and stored procedures, that the lookups search by associate name. subToXml and
 * subFromXml override the AbstractSource serialization hooks. They write the connection data as
 * attributes and always emit a UserSQLs and a StoredProcedures child, even when empty. Reading
 * replaces both lists with fresh ones, so a node without those children yields empty lists rather
 * than null.
 */
package com.dornemex.bos.qing.data.model.designtime.source;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedure;

import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC database source: the connection fields, plus the user SQLs and stored procedures that
 * serve as entities besides the plain tables. Both lists are kept non-null.
 */
public class DBSource extends AbstractSource {

	/**
	 * Persisted by constant name; an unknown or missing name makes subFromXml throw
	 * ModelParseException.
	 */
	public static enum DBType {
		MYSQL, KYLIN, OPENLOOKENG, FLYDB, POSTGRESQL
	}

	/**
	 * A user-defined SQL entity; its name is the entity's associate name.
	 */
	public static class UserSQL {

		/**
		 * UserSQL keeps sqlType as a plain string, so reading does not check it against these
		 * constants.
		 */
		public static enum SQLType {
			SQL, KSQL
		}

		private String name;
		private String content;
		private String sqlType;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * A SQLType name.
		 */
		public String getSqlType() {
			return sqlType;
		}

		public void setSqlType(String sqlType) {
			this.sqlType = sqlType;
		}
	}

	private DBType dbType;
	private String host;
	/**
	 * Zero is what subFromXml stores when the port attribute is missing.
	 */
	private int port;
	private String database;
	private String schema;
	private String user;
	private String password;
	/**
	 * Both lists start empty and subFromXml replaces them with new lists, so callers holding the
	 * old list reference see no change after a reload.
	 */
	private List<UserSQL> userSqls = new ArrayList<UserSQL>();
	private List<StoredProcedure> storedProcedures = new ArrayList<StoredProcedure>();

	public DBSource() {
		super(SourceType.DB);
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDatabase() {
		return database;
	}

	public String getSchema() {
		return schema;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public List<UserSQL> getUserSqls() {
		return userSqls;
	}

	/**
	 * Returns null when no user SQL has that name.
	 */
	public UserSQL getUserSql(String associateName) {
		if (userSqls != null) {
			for (UserSQL userSQL : userSqls) {
				// UserSQLs loaded from XML always have a name, so getName() is non-null for them.
				// If names repeat, the first match wins.
				if (userSQL.getName().equals(associateName)) {
					return userSQL;
				}
			}
		}
		return null;
	}

	public List<StoredProcedure> getStoredProcedures() {
		return storedProcedures;
	}

	/**
	 * Returns null when the entity is not a stored procedure.
	 */
	public StoredProcedure getStoredProcedure(String associateName) {
		if (storedProcedures != null) {
			for (StoredProcedure storedProcedure : storedProcedures) {
				// StoredProcedure.fromXml rejects a missing name, so loaded procedures always have
				// one. The first match wins if names repeat.
				if (storedProcedure.getName().equals(associateName)) {
					return storedProcedure;
				}
			}
		}
		return null;
	}

	@Override
	protected void subToXml(IXmlElement node) {
		// dbType must be set before serializing, because name() on null throws
		// NullPointerException.
		node.setAttribute("dbType", dbType.name());
		setAttr(node, "host", host);
		// port goes through the XmlUtil helper rather than setAttr because it is an int.
		XmlUtil.writeAttrIntWhenExist(node, "port", port);
		setAttr(node, "database", database);
		setAttr(node, "schema", schema);
		setAttr(node, "user", user);
		setAttr(node, "password", password);
		// The container element is always added, even for an empty list, so a round trip keeps an
		// empty UserSQLs child.
		IXmlElement nodeUserSqls = XmlUtil.createNode("UserSQLs");
		if (userSqls != null) {
			for (UserSQL userSQL : userSqls) {
				IXmlElement nodeUserSql = XmlUtil.createNode("UserSQL");
				nodeUserSql.setAttribute("name", userSQL.getName());
				// content is written without a null check because subFromXml rejects a UserSQL
				// lacking it.
				nodeUserSql.setAttribute("content", userSQL.getContent());
				setAttr(nodeUserSql, "sqlType", userSQL.getSqlType());
				nodeUserSqls.addChild(nodeUserSql);
			}
		}
		node.addChild(nodeUserSqls);
		IXmlElement nodeStoredProcedures = XmlUtil.createNode("StoredProcedures");
		if (storedProcedures != null) {
			for (StoredProcedure storedProcedure : storedProcedures) {
				nodeStoredProcedures.addChild(storedProcedure.toXml());
			}
		}
		node.addChild(nodeStoredProcedures);
	}

	private static void setAttr(IXmlElement node, String attr, String value) {
		if (value != null) {
			node.setAttribute(attr, value);
		}
	}

	@Override
	protected void subFromXml(IXmlElement node) throws ModelParseException {
		String type = node.getAttribute("dbType");
		try {
			// valueOf(null) throws NullPointerException, which is also a RuntimeException, so a
			// missing dbType is reported the same way as an unknown one.
			dbType = DBType.valueOf(type);
		} catch (RuntimeException e) {
			throw new ModelParseException("Unknown dbType: " + type);
		}
		host = node.getAttribute("host");
		String portString = node.getAttribute("port");
		// A missing attribute gives 0, and "3306" gives 3306.
		port = portString == null ? 0 : Integer.parseInt(portString);
		database = node.getAttribute("database");
		schema = node.getAttribute("schema");
		user = node.getAttribute("user");
		password = node.getAttribute("password");
		userSqls = new ArrayList<UserSQL>();
		IXmlElement nodeUserSqls = node.getChild("UserSQLs");
		if (nodeUserSqls != null) {
			for (IXmlElement nodeUserSql : nodeUserSqls.getChildren()) {
				UserSQL userSQL = new UserSQL();
				userSQL.setName(nodeUserSql.getAttribute("name"));
				userSQL.setContent(nodeUserSql.getAttribute("content"));
				userSQL.setSqlType(nodeUserSql.getAttribute("sqlType"));
				// sqlType stays optional; only name and content are required for each entry.
				if (userSQL.getName() == null || userSQL.getContent() == null) {
					throw new ModelParseException("Incomplete UserSQL.");
				}
				userSqls.add(userSQL);
			}
		}
		storedProcedures = new ArrayList<StoredProcedure>();
		IXmlElement nodeStoredProcedures = node.getChild("StoredProcedures");
		if (nodeStoredProcedures != null) {
			// Each child goes through StoredProcedure.fromXml, so any invalid procedure or
			// parameter aborts the whole source load.
			for (IXmlElement nodeStoredProcedure : nodeStoredProcedures.getChildren()) {
				StoredProcedure storedProcedure = new StoredProcedure();
				storedProcedure.fromXml(nodeStoredProcedure);
				storedProcedures.add(storedProcedure);
			}
		}
	}
}
