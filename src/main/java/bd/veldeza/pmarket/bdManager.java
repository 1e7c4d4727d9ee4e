/*
 * Defines the app's local SQLite schema and its seed rows through an SQLiteOpenHelper subclass.
 * The platform calls onCreate the first time the database file is opened, which builds the tables
 * and indexes and fills the single myInfo row and the params name/value rows. When the file's
 * stored version is lower than DATABASE_VERSION, the platform calls onUpgrade instead, which drops
 * four tables and reruns onCreate. Because most CREATE statements use IF NOT EXISTS, that rerun
 * rebuilds only what was dropped, and the other tables keep their rows. bdFunctions reads and
 * writes the seeded params and myInfo rows.
 */
package bd.veldeza.pmarket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Follows the SQLiteOpenHelper lifecycle: constructing the helper does not touch the file; the
 * file is created or upgraded on the first getReadableDatabase or getWritableDatabase call.
 */
public class bdManager extends SQLiteOpenHelper{

	/**
	 * The file name inside the app's databases directory; the helper only opens a file with this
	 * name, so a different name starts an empty database and leaves the old file where it is.
	 */
	public static final String DATABASE_NAME="pmarket353.db"; 
	/**
	 * Kept in the database file's user_version. Raising it makes the helper call onUpgrade on the
	 * next open; a file saved at version 1, for example, is opened with version 2 and
	 * onUpgrade(db, 1, 2) runs. Lowering it reaches the default onDowngrade, which throws.
	 */
	private static final int DATABASE_VERSION = 2; 
	
    /**
     * A null cursor factory means queries use the platform's default cursors.
     */
    public bdManager(Context context) { 
        super(context, DATABASE_NAME, null, DATABASE_VERSION); 
    }
 
	/**
	 * The helper runs this inside one transaction, so a failing statement rolls back the whole
	 * schema and the seed rows. The myInfo seed row is inserted by column position: id 1;
	 * sellerCode, sellerName, sellerPhone and sellerType set to 'none'; captureMethod 0; status 1.
	 * It uses insert or ignore because myInfo is not dropped by onUpgrade, so when onCreate runs
	 * again the existing row 1 and its data are kept.
	 */
	@Override 
    public void onCreate(SQLiteDatabase db) { 
        //Tabla myInfo
		db.execSQL("CREATE TABLE IF NOT EXISTS myInfo (id_myInfo INTEGER PRIMARY KEY," +
							      	      "sellerCode VARCHAR(20) NULL," +
							      	      "sellerName VARCHAR(45) NULL," +
							      	      "sellerPhone VARCHAR(20) NULL," +
							      	      "sellerType INTEGER NULL," +
                                          "captureMethod INTEGER NULL," +
                                          "status INTEGER NULL)");

        //Tabla customers
        db.execSQL("CREATE TABLE IF NOT EXISTS customers (customerCode VARCHAR(45) NOT NULL," +
                "nit VARCHAR(45) NULL," +
                "storeName VARCHAR(45) NULL," +
                "manager VARCHAR(45) NULL," +
                "address VARCHAR(45) NULL," +
                "barrio VARCHAR(45) NULL," +
                "phoneNumber VARCHAR(20) NULL," +
                "email VARCHAR(40) NULL," +
                "latitude VARCHAR(40) NULL," +
                "longitude VARCHAR(40) NULL," +
                "qrcode TEXT NULL," +
                "captureMethod INTEGER NULL," +
                "priceList INTEGER NULL," +
                "discount FLOAT NULL," +
                "status INTEGER NULL DEFAULT 1," +
                "PRIMARY KEY (customerCode))");

        //Tabla route
        db.execSQL("CREATE TABLE IF NOT EXISTS route (routeCode VARCHAR(20) NOT NULL," +
                "routeName VARCHAR(45) NULL," +
                "status INTEGER NULL," +
                "PRIMARY KEY (routeCode))");

        //Tabla customersRoute
        db.execSQL("CREATE TABLE IF NOT EXISTS customersRoute (idcustomersRoute INTEGER PRIMARY KEY AUTOINCREMENT," +
                "customerCode VARCHAR(45) NOT NULL," +
                "routeCode VARCHAR(20) NOT NULL," +
                "visitDay VARCHAR(30) NULL," +
                "orderPosition INTEGER," +
                "status INTEGER," +
                "FOREIGN KEY (routeCode)REFERENCES route (routeCode)" +
                "FOREIGN KEY (customerCode)REFERENCES customers (customerCode))");

        // Indice customersRoute
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_customersRoute_route_idx on customersRoute (routeCode ASC);");
        // Together with the routeCode index above, each foreign-key column of customersRoute gets
        // its own index, so the visits of one route or one customer can be found without scanning
        // the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_customersRoute_customers1_idx on customersRoute (customerCode ASC);");
        // visitDay is indexed as well, for queries that filter or sort stops by day.
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_visitDay on customersRoute (visitDay ASC);");

        //Tabla providers
        db.execSQL("CREATE TABLE IF NOT EXISTS providers (providerCode VARCHAR(20) PRIMARY KEY," +
                "name VARCHAR(45) NULL," +
                "status INT NULL)");

        // Tabla products
        db.execSQL("CREATE TABLE IF NOT EXISTS products (productCode VARCHAR(20) PRIMARY KEY," +
                "providerCode VARCHAR(20)," +
                "name VARCHAR(45) NULL," +
                "details TEXT NULL," +
                "benefits TEXT NULL," +
                "price1 DOUBLE NULL," +
                "price2 DOUBLE NULL," +
                "price3 DOUBLE NULL," +
                "price4 DOUBLE NULL," +
                "price5 DOUBLE NULL," +
                "discount FLOAT NULL," +
                "tax FLOAT NULL," +
                "points INTEGER NULL," +
                "creationDate DATETIME NULL," +
                "promotion INTEGER NULL," +
                "recommended INTEGER NULL," +
                "status INTEGER NULL," +
                "stock FLOAT NULL," +
                "initialStock FLOAT NULL," +
                "FOREIGN KEY (providerCode)REFERENCES providers (providerCode))");

        //Indice products
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_products_providers1_idx on products (providerCode ASC);");

        // Tabla orders
        db.execSQL("CREATE TABLE IF NOT EXISTS orders (idorders INTEGER PRIMARY KEY AUTOINCREMENT," +
                "dateOrder DATETIME NULL," +
                "customerCode VARCHAR(45) NOT NULL," +
                "observation TEXT NULL," +
                "latitude VARCHAR(40) NULL," +
                "longitude VARCHAR(40) NULL," +
                "operation INT NULL," +
                "priority INT NULL," +
                "sent INT NULL," +
                "idOrderServer INT NULL," +
                "idPrintOrder INT NULL," +
                "sellerCode VARCHAR(20) NULL," +
                "status INT NULL," +
                "FOREIGN KEY (customerCode)REFERENCES customers (customerCode))");
        
        // Indice orders
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_orders_customers1_idx on orders (customerCode ASC);");


        // Tabla orderDetails
        db.execSQL("CREATE TABLE IF NOT EXISTS orderDetails (idorders INT NOT NULL," +
                "productCode VARCHAR(20) NOT NULL," +
                "ordered DOUBLE NULL," +
                "changed DOUBLE NULL," +
                "changeType INTEGER NULL," +
                "totalOrdered DOUBLE NULL," +
                "totalChanged DOUBLE NULL," +
                "totalNeto DOUBLE NULL," +
                "totalDiscount DOUBLE NULL," +
                "totalTax DOUBLE NULL," +
                "totalPoints INTEGER NULL," +
                "FOREIGN KEY (idorders)REFERENCES orders (idorders)" +
                "FOREIGN KEY (productCode)REFERENCES products (productCode))");

        // Indice orderDetails
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_orderDetails_orders1_idx on orderDetails (idorders ASC);");
        // Indexing both key columns of orderDetails lets the lines of one order, or every line
        // using one product, be found without a full scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_orderDetails_products1_idx on orderDetails (productCode ASC);");

        // Tabla car
        db.execSQL("CREATE TABLE IF NOT EXISTS car (idcar INTEGER PRIMARY KEY AUTOINCREMENT," +
                "customerCode VARCHAR(45) NOT NULL," +
                "productCode VARCHAR(20) NOT NULL," +
                "ordered DOUBLE NULL," +
                "changed DOUBLE NULL," +
                "changeType INTEGER NULL," +
                "totalOrdered DOUBLE NULL," +
                "totalChanged DOUBLE NULL," +
                "totalNeto DOUBLE NULL," +
                "totalDiscount DOUBLE NULL," +
                "totalTax DOUBLE NULL," +
                "totalPoints INTEGER NULL," +
                "FOREIGN KEY (customerCode)REFERENCES customers (customerCode)" +
                "FOREIGN KEY (productCode)REFERENCES products (productCode))");

        // Indice car
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_car_customers1_idx on car (customerCode ASC);");
        // Like orderDetails, the cart table car is indexed on both its customer and its product
        // column.
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_car_products1_idx on car (productCode ASC);");

        // Tabla invoices
        db.execSQL("CREATE TABLE IF NOT EXISTS invoices (invoiceCode VARCHAR(45) PRIMARY KEY," +
                "customerCode VARCHAR(45) NOT NULL," +
                "startDate DATE NULL," +
                "finishDate DATE NULL," +
                "value DOUBLE NULL," +
                "balance DOUBLE NULL," +
                "status INTEGER NULL," +
                "FOREIGN KEY (customerCode)REFERENCES customers (customerCode))");

        // Indice invoices
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_invoices_customers1_idx on invoices (customerCode ASC);");

        // Tabla payments
        db.execSQL("CREATE TABLE IF NOT EXISTS payments (idpayments INTEGER PRIMARY KEY AUTOINCREMENT," +
                "invoiceCode VARCHAR(45) NOT NULL," +
                "paymentDate DATETIME NULL," +
                "value DOUBLE NULL," +
                "latitude VARCHAR(40) NULL," +
                "longitude VARCHAR(40) NULL," +
                "idPaymentServer INTEGER NULL," +
                "balance DOUBLE NULL," +
                "voucher VARCHAR(15) NULL," +
                "sellerCode VARCHAR(20) NULL," +
                "sent INTEGER NULL," +
                "FOREIGN KEY (invoiceCode)REFERENCES invoices (invoiceCode))");

        // Indice payments
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_payments_invoices1_idx on payments (invoiceCode ASC);");

        // Tabla requestStock
        db.execSQL("CREATE TABLE IF NOT EXISTS requestStock (idrequestStock INTEGER PRIMARY KEY AUTOINCREMENT," +
                "productCode VARCHAR(20) NOT NULL," +
                "initial DOUBLE NULL," +
                "current DOUBLE NULL," +
                "request DOUBLE NULL," +
                "FOREIGN KEY (productCode)REFERENCES products (productCode))");

        // Indice requestStock
        db.execSQL("CREATE INDEX IF NOT EXISTS fk_requestStock_products1_idx on requestStock (productCode ASC);");

        // Tabla messages
        db.execSQL("CREATE TABLE messages (id_message INTEGER," +
                "dateSend DATETIME," +
                "body VARCHAR(500),"  +
                "sellerCode VARCHAR(20) NULL," +
                "sender VARCHAR(40) NULL," +
                "status INTEGER)");

        //Tabla mobileOptions
        db.execSQL("CREATE TABLE IF NOT EXISTS mobileOptions (idmobileOptions INTEGER," +
                "name VARCHAR(45),"+
                "legend VARCHAR(45),"+
                "orderPosition INTEGER)");

        // Tabla de parámetros
        db.execSQL("CREATE TABLE IF NOT EXISTS params (name VARCHAR(20) PRIMARY KEY,value VARCHAR(100) NULL)");
		
		// Ingresar valores por defecto

        //datos de mi informacion
		db.execSQL("Insert or ignore into myInfo values(1,'none','none','none','none',0,1)");

        //urls y datos necesarios para el funcionamiento
		db.execSQL("Insert into params values('urlCentral1','http://www.server.example/app/auth_mobile.php')");
		// These are plain inserts, not insert or ignore. They succeed only because params is empty
		// at this point, either new or just dropped by onUpgrade; name is the primary key, so a
		// repeated name would abort onCreate.
		db.execSQL("Insert into params values('urlCentral2','http://www.server.example/app/auth_mobile.php')");
		db.execSQL("Insert into params values('urlCentral3','http://www.server.example/app/auth_mobile.php')");
		db.execSQL("Insert into params values('urlAsigned','http://www.server.example/app/auth_mobile.php')");
		db.execSQL("Insert into params values('urlRegister','http://www.server.example/app/register_device.php')");
		db.execSQL("Insert into params values('deviceMode','CLOSED')");
		// Numbers such as latitude '0' are seeded as text, since value is VARCHAR and getParams
		// returns them through getString.
		db.execSQL("Insert into params values('latitude','0')");
		db.execSQL("Insert into params values('longitude','0')");
        db.execSQL("Insert into params values('themeColor','#5893D2')");
		// Placeholders use the text 'none' rather than NULL, so getParams returns that text, not
		// null, for these names until updateParam changes them.
		db.execSQL("Insert into params values('selectedVisitDay','none')");
		db.execSQL("Insert into params values('selectedRouteCode','none')");
		db.execSQL("Insert into params values('printStatus','off')");
		db.execSQL("Insert into params values('databaseServer','none')");
		db.execSQL("Insert into params values('macPrinter','none')");
        db.execSQL("Insert into params values('deviceLocation','ACTIVE')");
        db.execSQL("Insert into params values('mobileServer1','5550100000')");
        db.execSQL("Insert into params values('phoneSupport','5550100000')");
        db.execSQL("Insert into params values('emailSupport','support@mail.example')");
    } 
    
	/**
	 * Ignores oldVersion and newVersion. Every upgrade drops customers, route, messages and params
	 * and rebuilds them through onCreate, so their rows are lost and params return to the seed
	 * values. myInfo, orders, products, payments and the other tables keep their data, because
	 * their CREATE statements use IF NOT EXISTS.
	 */
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS customers");
        db.execSQL("DROP TABLE IF EXISTS route");
		// messages must be dropped before onCreate runs: its CREATE TABLE has no IF NOT EXISTS and
		// would fail on the existing table, rolling back the upgrade.
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS params");
		// Called after the drops, so the four tables and the default params exist again before the
		// upgrade transaction commits.
		onCreate(db); 
	}

}
