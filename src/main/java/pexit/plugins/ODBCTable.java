/*
 * Connects a zone to a table reached through the JDBC-ODBC bridge, and serves that table's rows
 * through the Table interface by building SQL text for each query, insert and delete. Every
 * instance joins a static linked list when it is built. loaded and activated read each zone's
 * stored option and, through the private load(zone, option), find or create the instance bound to
 * that zone, register it with Main.db, and call load(option) to open the connection and build a
 * Layout from the column metadata. The instance is its own Enumeration: a query leaves a live
 * ResultSet in shared fields that hasMoreElements and nextElement consume, so only one query per
 * instance can be read at a time. An edit is a delete followed by an insert.
 */
package pexit.plugins;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import pexit.Bits;
import pexit.CompareFunc;
import pexit.Constructable;
import pexit.DB;
import pexit.DefaultPlugin;
import pexit.Field;
import pexit.FixedText;
import pexit.Layout;
import pexit.Linked;
import pexit.LinkedObject;
import pexit.Main;
import pexit.QueryField;
import pexit.Table;
import pexit.Zone;
import pexit.ZoneExtender;
import pexit.util.MessageBox;
import pexit.util.Util;

/**
 * Zone extender that attaches a zone to an ODBC table.
 * The stored option has the form "jdbc:odbc:database/table".
 */
public class ODBCTable extends DefaultPlugin implements Table,
 ZoneExtender,Enumeration {
    public static final String COPYRIGHT=
        "Copyright (C) 2000-2002 Example Vendor. All rights reserved.";
    private Connection connection ;
    /**
     * Result set of the query being enumerated; getKeys and initLayout also use this field for
     * their metadata reads.
     */
    private ResultSet rs ;
    /**
     * Rows fetched in the current query, checked against limit; a negative limit means no cap.
     */
    private int position ;
    private int limit ;
    private int columnCount ;
    /**
     * Is 3 when the table lacks the hidden columns, so every row gets three leading slots filled
     * locally; is 0 when the table holds them itself.
     */
    private int hiddenCount ;
    private String user ;
    private String password ;
    private String  option ;
    private String  table ;
    private Layout  layout ;
    private Object[] zone;
    private Vector  results;
    /**
     * Static list of every instance, searched by zone identity in load(zone, option).
     */
    static LinkedObject    head;
    /**
     * Set when hasMoreElements has already advanced rs, so nextElement must not advance again.
     */
    private boolean peeked;
    /**
     * A value of -1 means queries get no ORDER BY clause.
     */
    private transient int sortColumn=-1;
    private transient boolean ascending;
    /**
     * Copy of the record taken by startUpdate, deleted and restored as needed by saveUpdate.
     */
    private Object[] updating ;
    private boolean added;// whether the last addRecord's INSERT went through
    private boolean changed=false;
	private FixedText attachField;
	private FixedText databaseField; 
    /**
     * Option name stored at zone slot 18 through DB.getOption and DB.setOption.
     */
    public static final String OPTIONODBC="odbc";

    /**
     * Class.forName throws if the bridge driver class is absent, so no instance can be built
     * without it, although it has already joined the list by then.
     */
    public ODBCTable() throws Exception{
        LinkedObject object=new LinkedObject(this,null);

        if (head==null)head=object;
        else {
            ((Linked)head).append(object);
        }
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    }


    public void loaded() {
        // Each zone whose slot-18 option carries an ODBC string is bound or rebound here.
        Vector all = Main.db.getAll(6);
        int size=all.size();

        for (int i=0;i<size;i++){
            Object [] zone=(Object[])all.elementAt(i);
            String  str=DB.getOption(zone,18,OPTIONODBC);

            if (str!=null) load(zone,str);
        }
    }
    public boolean load(String option) {
        this.option=option;
        // For "jdbc:odbc:books/authors" the database URL is "jdbc:odbc:books" and table becomes
        // "\"authors\"", a quoted identifier in every statement built later.
        int x=option.indexOf('/');

        if (x<0) return false;

        this.table="\""+option.substring(x+1)+"\"";
        String    database=option.substring(0,x);

        // Defaults the user from Main.getMyself(3); a failure leaves it null.
        if (user==null)
            try {user=(String)Main.getMyself(3);}catch(Exception e){}
        // Two attempts: the first failure asks for a logon and retries once, the second falls
        // through to false.
        for (int i=0;i<2;i++) {
            // Closing a null connection throws inside shutdown and is ignored there.
            shutdown();// the connection of an earlier option or try is closed
            try {
                connection=DriverManager.getConnection(database,user,password);
                initLayout  ();
                try {// make the connection writable
                    if (connection.isReadOnly()) connection.setReadOnly(false);
                } catch (Exception e) {}
                return true;
            } catch (Exception e) {
                if (i==0) {//maybe user or password is wrong?
                    String sz=MessageBox.logon(Main.getFrame(),
                        "Please logon to database table: "+database,
                        user,password);

                    if (sz==null) return false;
                    // The logon dialog returns "user\npassword"; without a newline the whole text
                    // is the user and the password is empty.
                    x=sz.indexOf('\n');
                    if (x>=0){
                        user    =sz.substring(0,x);
                        password=sz.substring(x+1);
                    } else {
                        user    =sz;
                        password="";
                    }
                }
            }
        }
        return false;
    }
    /**
     * Needs an open connection and table already set by load(option).
     */
    private void    initLayout  () {
        String    tableName   =table.substring(1,table.length()-1);
        layout=new Layout();

        layout.setName(zone!=null?(String)zone[3]:tableName);
        hiddenCount=0;
        try {
            // Unique-index column names, or null when the table has none.
            Vector keys=getKeys(tableName);
            Statement st=connection.createStatement();
            rs  =st.executeQuery("SELECT * FROM "+this.table);
            ResultSetMetaData rmd=rs.getMetaData();
            columnCount =rmd.getColumnCount();

            layout.values=new Field[columnCount];

            // Key rank counter. Keys in column order get ranks 1, 2, 3, 3, ... because m is capped
            // at 2 after the increment.
            int        m=0;

            for (int i=0;i<columnCount;i++) {
                layout.values[i]=new Field(rmd.getColumnName(i+1));

                int j=0;

                if (keys!=null) {
                    if (keys.indexOf(layout.values[i].getName())>=0) {
                        j=++m;
                        if (m>2) m=2;
                    }
                } else j=1;

                int type    =rmd.getColumnType(i+1);

                // Base type sits in the low bits and the key rank in bits 5 and up.
                layout.values[i].setType(fieldType(type)|j<<5);
            }
            st  .close();
            rs  =null;
            // A first column named as hidden slot 0 shows the table stores the hidden columns
            // itself, so hiddenCount stays 0.
            if (layout.values.length>=2 &&
                layout.values[0].getName().equalsIgnoreCase(DB.getHiddenName(0))) {
                layout.values=(Field[])Util.remove(
                    layout.values,0,2);
            } else hiddenCount=3;

            // Hidden columns but no unique index: only the field at index 1 keeps the key bit.
            if (hiddenCount==0&&keys==null) {
                for (int i=0;i<layout.values.length;i++) {
                    Field f=layout.values[i];
                    if (i!=1)
                    f.setType(f.getType()&~(1<<5));
                }
            }
        } catch (Exception e) {// load asks for the logon, and no layout is registered
            throw new RuntimeException(e);
        }
        // An equal layout already known to Main.db is reused instead of adding a duplicate.
        Layout  found   =Main.db.findLayout(layout);
        if (found !=null) layout=found;
        else Main.db.tryAddLayout(layout);
        if (zone!=null) zone[10]=layout;

        rs=null;
    }
    public void setZone(Object[] zone) {
        this.zone=zone;
    }
    public Object[] getZone() {
        return zone;
    }

    // maps a java.sql.Types code to the field type used by the layout
    private int fieldType(int type) {

        switch (type) {
        case Types.TINYINT:return 1;

        case Types.NUMERIC:
        case Types.INTEGER:
        case Types.SMALLINT:return 2;

        case Types.FLOAT:
        case Types.DOUBLE:return 3;

        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:return 5;
        }
        return 0;
    }
    /**
     * Each row is sent to the database by its own INSERT; the result is true even when inserts
     * fail.
     */
    public boolean load(Vector v) {
        int size=v.size();

        for (int i=0;i<size;i++) {
            addRecord((Object[])v.elementAt(i));
        }
        return true;
    }
    public boolean upgrade(Vector v) {
        return load(v);
    }
    /**
     * Nothing to write; the rows live in the database.
     */
    public boolean save(String path) {
        return true;
    }
    public Vector    getAll() {
        return Util.enumerationToVector(getAllAsEnumeration());
    }
    public Enumeration   getAllAsEnumeration() {
        return queryAsEnumeration(null,null,-1,0);
    }
    public synchronized Vector  query(Object[] value,
        QueryField[] qfs,int limit,int unique) {
        return Util.enumerationToVector(
            queryAsEnumeration(value,qfs,limit,unique));
    }
    public synchronized Enumeration  queryAsEnumeration(Object[] value,
        QueryField[] qfs,int limit,int unique) {
        // The value argument is not used.
        return queryAsEnumeration(qfs,limit,unique,false);
    }
    public synchronized Enumeration queryAsEnumeration(QueryField[] qfs,
        int limit,int unique,boolean restrict) {
        // Bit 0 of unique turns the query into a delete of the matching rows.
        boolean delete=(unique&1)!=0;
        this.limit=limit;

        StringBuffer buffer=new StringBuffer();
        buffer.append("SELECT * FROM ");
        buffer.append(this.table);
        // One WHERE clause serves both the SELECT and the DELETE, so both touch the same rows.
        String    query=DB.toSQLWhere(qfs,layout,hiddenCount);

        if (query.length()>0) {
            buffer.append(" WHERE ");
            buffer.append(query);
        }
        if (sortColumn>=0) {
            buffer.append(" ORDER BY ");
            // The field object is appended by its string form.
            buffer.append(layout.values[sortColumn]);
            buffer.append(ascending ? " ASC " : " DESC ");
        }
        results=null;
        // Only clear (delete with restrict) skips the SELECT.
        if (!delete||!restrict) {
            try {
                Statement st    =connection.createStatement();
                rs  =st.executeQuery(buffer.toString());

                columnCount =rs.getMetaData().getColumnCount();
                position    =0;
                // The matching rows are read out before the DELETE runs, so the caller still gets
                // them afterwards.
                if (delete) {
                    results=Util.enumerationToVector(this);
                    st.close();
                }
            } catch (Exception e) {
                rs  =null;
            }
        }
        if (delete) {
            StringBuffer buf=new StringBuffer();
            buf.append("DELETE FROM ");
            buf.append(table);
            if (query.length()>0) {
                buf.append(" WHERE ");
                buf.append(query);
            }
            try {
                Statement st=connection.createStatement();
                st.executeUpdate(buf.toString());
                st.close();
                position    =0;
            } catch (Exception e) {
            }
        }
        // Without a snapshot the caller reads the live ResultSet through this object.
        return results!=null?results.elements():this;
    }
    public boolean hasMoreElements() {
        if (peeked) return true;
        // With limit 1 the first call gives position 1 and fetches; the next gives 2 and stops.
        if (++position>limit&&limit>=0) return false;
        try {
            peeked=rs.next();
            // The statement is closed as soon as the rows run out.
            if (!peeked) rs.getStatement().close();
        } catch (Exception e) {
            // Also taken when rs is null after a failed query.
            return false;
        }
        return peeked;
    }
    public Object   nextElement() {
        if (!peeked) {
            // Same limit check as hasMoreElements, for callers that skip that call.
            boolean    exhausted=++position>limit&&limit>=0;

            if (!exhausted) {

                try {
                    exhausted=!rs.next();
                } catch (Exception e) { exhausted=true;}
            }
            if (exhausted){
                try {
                    rs.getStatement().close();
                } catch (Exception e) {
                }
                throw new NoSuchElementException();
            }
        }
        peeked=false;

        // With hiddenCount 3 and 4 columns, the row has 7 slots and slots 3 to 6 take result
        // columns 1 to 4.
        Object[] row=new Object[columnCount+hiddenCount];

        // ResultSet columns start at 1
 		for (int i=hiddenCount;i<row.length;i++) {
            try {
                row[i]=rs.getObject(i-hiddenCount+1);
                }
            catch (Exception e){/* */}
        }

        // Hidden slot 0 takes zone[1] when the table holds no hidden columns.
        if (hiddenCount>0&&zone!=null)
            row[0]=zone[1];
        return row;
    }
    public Object[] getRecord(int cols,Object key) {
        return getRecord(cols,key,0);
    }
    /**
     * Instance checks run from specific to general: Byte and Double come before Number, which
     * would also match them.
     */
    private synchronized Object[] getRecord(int cols,Object key,int opts) {
        int type=0;

        if (key instanceof Zone) type=4;
        else if (key instanceof Byte) type=1;
        else if (key instanceof Double) type=3;
        else if (key instanceof Bits) type=7;
        else if (key instanceof Number) type=2;
        else if (key instanceof Constructable) type=-128;

        // Limit 1 yields at most one row; opts 1 deletes the match and still returns it from the
        // snapshot.
        Enumeration e=queryAsEnumeration(null,
            new QueryField[]{
                new QueryField(cols,type|0x18,key)},1,opts);
        if (!e.hasMoreElements()) return null;
        return (Object[])e.nextElement();
    }
    /**
     * Writes only the non-null values; added records whether the INSERT succeeded.
     */
    public synchronized void addRecord(Object[] values) {
        StringBuffer buffer=new StringBuffer();
        StringBuffer fields=new StringBuffer();

        buffer.append("INSERT INTO ");
        buffer.append(table);
        buffer.append(" (");
        byte[] types=layout.getTypes();

        for (int i=hiddenCount;i<values.length;i++) {
            if (values[i]!=null) {
                String  sz="";
                // Record index i maps to layout field i-3 in both cases; the hidden names cover
                // slots 0 to 2 only when the table has them.
                if (hiddenCount==0&&i<3) {
                    sz=DB.getHiddenName(i);
                } else  sz=layout.values[i-3].getName();

                buffer.append(sz);
                buffer.append(',');
                // Masks the key-rank bits so DB.SQLFormat sees only the base type.
                fields.append(DB.SQLFormat(values[i],types[i]&7));
                fields.append(',');
            }
        }
        // Drops the trailing comma left by each list.
        buffer.setLength(buffer.length()-1);
        fields.setLength(fields.length()-1);
        buffer.append(") VALUES (");
        buffer.append(fields);
        buffer.append(')');
        try {
            Statement st=connection.createStatement();
            st.executeUpdate(buffer.toString());
            st.close();
            added=true;
        } catch (Exception e) {
            added=false;
        }
    }
    /**
     * True when a matching row existed and the DELETE was issued; any exception gives false.
     */
    public boolean deleteRecord(Object[] record) {
        try {
            return queryAsEnumeration(null,
                QueryField.toQuery(DB.toBytes(record,null,true)),
                1,1).hasMoreElements();
        } catch(Exception e){return false;}
    }
    public boolean deleteRecord(int index,Object key) {
        // True when a row matched the key before it was deleted.
        return getRecord(index,key,1)!=null;
    }
    public synchronized void clear() {
        // Deletes every row without reading any first.
        queryAsEnumeration(null,-1,1,true);
    }
    /**
     * Only records the choice; the next query applies it as ORDER BY, and cf is not used.
     */
    public synchronized void sort(int index,boolean asc,CompareFunc cf) {
        sortColumn=index;
        ascending=asc;
    }
    public boolean startUpdate(Object[] record) {
        updating=record.clone();
        return true;
    }
    /**
     * Deletes the old row, then inserts the new one; the result is whether the new row went in.
     */
    public boolean saveUpdate(Object[] record) {
        if (updating!=null) deleteRecord(updating);
        addRecord(record);
        boolean saved=added;
        if (!saved&&updating!=null) addRecord(updating);// the old row goes back
        updating=null;
        return saved;
    }
    public void showOption(Object[] zone,Container box,boolean odd) {
        // Both fields are made once and reused on later calls.
        if (attachField==null) {
            attachField =new FixedText(160,26);
			databaseField=new FixedText(160,26);
        }
        String    option=DB.getOption(zone,18,OPTIONODBC);
        if (option==null)option="";
        // With no slash x is -1, so the whole option is the table name and the database field is
        // empty.
        int x=option.indexOf('/');
        attachField.setText(option.substring(x+1));
        databaseField.setText(x<0?"":option.substring(0,x).replaceFirst("^jdbc:odbc:",""));

        GridBagConstraints cons=new GridBagConstraints();
        cons.weightx=1.0;
        cons.weighty=1.0;
        cons.anchor=GridBagConstraints.WEST;
        cons.gridwidth=GridBagConstraints.REMAINDER;
        cons.fill=GridBagConstraints.HORIZONTAL;
        cons.insets=new Insets(0,0,2,0);
        Container panel=new JPanel();
        box.add(panel,cons);
        panel.setLayout(new GridBagLayout());
        JLabel label=new JLabel();
        label.setText("Attach to ODBC Table: ");
        cons.gridwidth=1;
        cons.fill=GridBagConstraints.NONE;
        cons.insets=new Insets(0,0,0,10);
        panel.add(label,cons);
        panel.add(new JLabel(),cons);
        cons.fill=GridBagConstraints.HORIZONTAL;
        panel.add(attachField,cons);
        JLabel lab=new JLabel();
        lab.setText(" in Database: ");
        cons.fill=GridBagConstraints.NONE;
        panel.add(lab,cons);
        cons.fill=GridBagConstraints.HORIZONTAL;
        cons.gridwidth=GridBagConstraints.REMAINDER;
        panel.add(databaseField,cons);
        changed=false;
        // Any keystroke in either field marks the option as changed for isChanged.
        KeyAdapter listener=new KeyAdapter(){
            public void keyTyped(KeyEvent e) {
                changed=true;
            }
        };
        attachField .addKeyListener(listener);
        databaseField.addKeyListener(listener);

        // The fields can be edited only when the zone's flag 8 is at least 7.
        boolean owner    =DB.getFlag(zone,8)>=7;
        attachField .setEnabled(owner);
        databaseField.setEnabled(owner);
    }

    public boolean isChanged(Object[] zone) {
        return changed;
    }
    /**
     * An empty table name stores null, which removes the option; otherwise the URL is rebuilt and
     * also put in zone[10].
     */
    public void saveOption(Object[] zone) {
        String sz=attachField.getText().trim();

		if (sz.length()==0) sz=null;
		else {
			sz=new StringBuffer().append("jdbc:odbc:").
			    append(databaseField.getText().trim()).append("/").
				append(sz).toString();
			zone[10]=sz;
		}
        DB.setOption(zone,18,OPTIONODBC,sz);
    }
    public void cancelOption(Object[] zone) {
    }
    /**
     * Events 0 and 1 bind the zone to its current option; event 7 removes the option.
     */
    public void activated(Object[] zone,Object[] zone2,int eventType) {
        switch(eventType) {
            case 0:
            case 1:

            String  option=DB.getOption(zone,
                18,OPTIONODBC);
            load(zone,option);
            break;

            case 7:
            DB.setOption(zone,18,OPTIONODBC,null);
            break;
        }
    }
    /**
     * Finds the instance bound to this exact zone array; the same option means nothing to do.
     */
    private void load(Object[] zone,String option) {
        ODBCTable plugin=null;
        LinkedObject    pos=head;

        while (pos!=null) {
            if (((ODBCTable)pos.object).zone!=zone) pos=(LinkedObject)pos.next;
            else {
                plugin=(ODBCTable)pos.object;
                if (option!=null && option.equals(plugin.option)) return ;
                break;
            }
        }
        if (plugin==null) {
            try {
                if (option==null) return;
                // This instance is used when it has no zone yet; otherwise a new one, which joins
                // the list in its constructor.
                plugin  =this.zone==null ? this : new ODBCTable();
                plugin.zone=zone;
                // A failing registration abandons the binding.
                Main.db.addTable((String)zone[3],
                    option,"/Search/File",new int[]{0},plugin);
            } catch (Exception e) {
                return ;
            }
        }
        // A null option unbinds the zone, and any instance other than this one leaves the list.
        if (option==null) {
            plugin.zone=null;
            if (plugin!=this) ((Linked)head).remove(plugin);
        } else plugin.load(option);
    }
    /**
     * Unwraps a LinkedObject so a list entry compares equal to the instance it holds; equality is
     * zone identity.
     */
    public boolean equals(Object o) {
        if (o instanceof LinkedObject) o=((LinkedObject)o).object;
        return  (o instanceof ODBCTable) && (((ODBCTable)o).zone==zone);
    }
    /**
     * Any close error, including a connection that was never opened, is ignored.
     */
    public void shutdown(){
        try {
            connection.close();
        } catch (Exception e) {
        }
	}

    public Vector getKeys(String table){
        Vector keys=new Vector();
        try {
            // JDBC getIndexInfo with unique true lists unique indexes only; approximate true
            // allows cached statistics.
            rs=connection.getMetaData().getIndexInfo(null,null,table,true,true);
            while(rs.next()){
                // Column 6 is INDEX_NAME, null on statistics rows; column 9 is COLUMN_NAME.
                if (rs.getString(6)!=null)
                    keys.addElement(rs.getString(9));
            }
            rs.close();
        } catch (Exception e) {
        }
        // Null rather than an empty vector, which initLayout reads as no unique index.
        return keys.size()>0 ?  keys : null;
    }
    public int getVersion() {
        return 33751040;
    }
}
