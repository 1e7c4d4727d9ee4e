/*
 * Builds an invoice ticket for one order from the local database and sends it as plain text to a
 * Bluetooth printer. The public constructor first loads the customer fields and print number with
 * getCustomerInfo, left-pads that number, then loads the line items and totals with getDetails.
 * Only if both succeed does it start printInBackground. The worker thread runs doPrint, which
 * reads the fields those loaders filled, so both loaders have to finish before the thread starts.
 * The original flag only changes the separator line, so a reprint is marked as a copy.
 */
package utils.veldeza.pmarket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.UUID;


public class imprimir {

	
	boolean original = true;
	/**
	 * Running totals that getDetails adds to row by row. They start at 0.0 for each instance and
	 * are printed by doPrint.
	 */
	Double sumOrdered = 0.0;
	Double sumTotalOrdered = 0.0;
	Double sumTotalNeto = 0.0;
	Double sumTotalDiscount = 0.0;
	Double sumTotalTax = 0.0;
	String customerStore = "";
	String customerName = "";
	String customerAddress = "";
	String customerNit = "";
	/**
	 * One row per order detail, with seven columns in query order: ordered, descripcion,
	 * totalOrdered, totalNeto, totalDiscount, totalTax and productCode.
	 */
	String[][] details = null;
	/**
	 * Prints at most one decimal with no grouping, so 1234.56 prints as 1234.6 and 2.0 as 2.
	 */
	DecimalFormat df = new DecimalFormat("#.#");
	Context mContext;
	/**
	 * Print id read by getCustomerInfo, then left-padded to four digits by the constructor.
	 */
	String printNumber;
	
	
	private imprimir(){
		this.printInBackground();
	}
	
	public imprimir(String idOrder,Context mcontext,boolean imprimirOriginal){
		this.original = imprimirOriginal;
		this.mContext = mcontext;
		if (this.getCustomerInfo(idOrder)){
			// A print number of "0" is refused with a toast, and nothing is loaded or printed.
			if (!this.printNumber.equalsIgnoreCase("0")){
				// Left-pads to four digits: "7" becomes "0007" and "42" becomes "0042". Numbers of
				// four or more digits are kept as they are.
				if (printNumber.length()==1){
					printNumber = "000"+ printNumber;
				} else if (printNumber.length()==2){
					printNumber = "00"+ printNumber;
				} else if (printNumber.length()==3){
					printNumber = "0"+ printNumber;
				}
				if (this.getDetails(idOrder)){
					this.printInBackground();
				}
			} else {
				Toast.makeText(mContext, "Opps!, Número de factura invalido", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	
	/**
	 * Looper.prepare is needed because doPrint may call Toast.makeText, which requires a thread
	 * with a Looper. loop() then keeps this thread processing the toast's messages until the quit
	 * posted after the toast's time, and the thread ends.
	 */
	public void printInBackground() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				doPrint();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 4000);
				Looper.loop();
				Looper.myLooper().quit();
			}
		})).start();	
	}
	
	
	/**
	 * Builds the whole ticket as one string with \r line ends, then writes it in one go to the
	 * printer whose address is stored under "macPrinter". A missing setting counts as "none",
	 * which only shows a toast.
	 */
	public void doPrint() {
		BluetoothSocket printerSocket;

		bdFunctions oBdFunctions = new bdFunctions();
		String bt_printer = oBdFunctions.getParams(mContext,"macPrinter");
		if (null == bt_printer) bt_printer = "none";

		if (!bt_printer.equalsIgnoreCase("none")) {
			
			String print_this = "";

			print_this += "Distribuidora Ejemplo Ltda." + "\r";
			print_this += "Nit 000000000-0   Regimen Comun" + "\r";
			print_this += "Carrera 1 #2 34 Ciudad Ejemplo    "+"Tel. 3000000000"+"\r\r";
			if (original){
				print_this += "-----------------------------------------------" + "\r";
			} else {
				print_this += "-------------------= COPIA =-------------------" + "\r";
			}
			utilidades oUtilidades = new utilidades();
			print_this += "Factura No. "+printNumber+"    Fecha: "+oUtilidades.getDateTime()+"\r\r";
			print_this += "Asesor: "+oBdFunctions.getMyInfoParam(mContext, 1)+
					"   Tel. "+oBdFunctions.getMyInfoParam(mContext, 4)+"\r\r";
			print_this += "Razon social: "+customerStore+"\r";
			print_this += "Cliente: "+customerName+"\r";
			print_this += "Nit: "+customerNit+"\r";
			print_this += "Direccion:"+customerAddress+"\r\r";
	        print_this += "-----------------------------------------------" + "\r";
	        
	        
	        
	        int diferencia=0;
	        print_this += "Productos\r";
	        // Each row becomes the ordered quantity from column 0 padded to 4 characters, the name
	        // cut or padded to exactly 30, a space and the formatted totalOrdered. For example,
	        // quantity "12", name "Leche" and value 4500 give "12  " + "Leche" + 25 spaces + "
	        // $4500".
	        for (int j = 0; j < details.length; j++) {
	        	
	        	if (details[j][0].length()<4){
	        		diferencia = 4 - details[j][0].length();
	        	} else {
	        		diferencia = 0;
	        	}
	        	String tx_codigo = details[j][0];
	        	for (int k = 0; k < diferencia; k++){
	        		tx_codigo = tx_codigo+" ";
	        	}
	        	if (details[j][1].length()<30){
	        		diferencia = 30 - details[j][1].length();
	        	} else {
	        		// The cut is written back into details, so the stored name is shortened as
	        		// well.
	        		details[j][1] = details[j][1].substring(0,30);
	        		diferencia = 0;
	        	}
	        	String tx_producto = details[j][1];
	        	for (int k = 0; k < diferencia; k++){
	        		tx_producto = tx_producto+" ";
	        	}
	        	String tx_valor = "$"+df.format(Double.parseDouble(details[j][2]));
	        	print_this += tx_codigo + tx_producto+" "+ tx_valor +"\r";
	        }
			print_this += "-----------------------------------------------" + "\r";
			// The item count is the number of rows, not of units; the units come from sumOrdered.
			print_this += details.length + " items    "+df.format(sumOrdered)+ " unidades\r";
			print_this += "Descuento: $" 	+ df.format(sumTotalDiscount) + "\r";
			print_this += "Subtotal: $" 	+ df.format(sumTotalNeto) + "\r";
			print_this += "Iva: $" 			+ df.format(sumTotalTax) + "\r";
			print_this += "Total: $" 		+ df.format(sumTotalOrdered) + "\r\r";
			print_this += "Resolucion DIAN No 320001130428" +
					" fecha 2014/04/09" +
					"Numeracion del 10001 al 100000" +
					" autoriza esta factura cambiaria de compraventa "+
					" se asimila  para todos sus efectos" +
					"\r\r\r\r";


			BluetoothDevice printerDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt_printer);

			if (null != printerDevice) {
				UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				try {
					printerSocket = printerDevice.createRfcommSocketToServiceRecord(applicationUUID);

					// connect blocks until the link is up or throws IOException. That exception is
					// printed and the ticket is not sent; there is no retry.
					printerSocket.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							printerSocket.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
							printerSocket.getOutputStream()));

					out.write(print_this);
					out.flush();

					// Pauses two seconds after the flush, so the streams and socket stay open for
					// that time after the write.
					Thread.sleep(2000);
					
			           in.ready();
			           in.skip(0);

					in.close();
					printerSocket.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(mContext, "Oh no!, debes seleccionar una impresora", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Loads the order's customer fields and print number, and returns true once a matching row is
	 * read. The id goes into the SQL as a quoted literal with each ' doubled, so O'1 becomes
	 * 'O''1'. Exceptions are swallowed, and the method returns whatever response held at that
	 * point.
	 */
	public boolean getCustomerInfo(String idOrder) {
		boolean response = false;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try {
			odbAdapter.openDataBase();
			
			String currentQuery = "SELECT nit,storeName,manager,address,orders.idPrintOrder" +
					" FROM customers INNER JOIN orders" +
					" ON customers.customerCode=orders.customerCode" +
					" WHERE (idorders='"+String.valueOf(idOrder).replace("'", "''")+"') LIMIT 1;";
			
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = true;
				// Columns are read by position: the store comes from column 1 (storeName) and the
				// name from column 2 (manager).
				customerNit			= cursor.getString(0);
				customerName		= cursor.getString(2);
				customerStore		= cursor.getString(1);
				customerAddress		= cursor.getString(3);
				printNumber			= cursor.getString(4);
				
			}
			if (cursor!= null && !cursor.isClosed())
				cursor.close();
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Fills details and adds every row into the sum fields. It returns false when no row matches
	 * or when any exception is thrown.
	 */
	public boolean getDetails(String idOrder) {
		boolean response = false;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		int contador = 0;
		try {
			odbAdapter.openDataBase();
			
			String currentQuery = "SELECT orderDetails.ordered, products.name AS descripcion,orderDetails.totalOrdered,orderDetails.totalNeto,orderDetails.totalDiscount,orderDetails.totalTax, orderDetails.productCode" +
					" FROM orderDetails INNER JOIN products" +
					" ON orderDetails.productCode=products.productCode" +
					" WHERE (idorders='"+String.valueOf(idOrder).replace("'", "''")+"') ORDER by descripcion ASC;";
			
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = true;
				
				// The array is sized from the row count before iterating, and contador is the
				// index of the current row.
				details = new String[cursor.getCount()][7];
				
				do {
					for (int j = 0; j < 7; j++) {
						details[contador][j] = cursor.getString(j);
					}
					
					// A null or non-numeric amount throws NumberFormatException. The catch below
					// then returns false, so the partly filled details are not printed.
					sumOrdered 			= sumOrdered + Double.parseDouble(details[contador][0]);
					sumTotalOrdered 	= sumTotalOrdered + Double.parseDouble(details[contador][2]);
					sumTotalNeto 		= sumTotalNeto + Double.parseDouble(details[contador][3]);
					// The discount adds quantity times column 4, so 3 units with totalDiscount 500
					// add 1500. The other sums add their columns directly.
					sumTotalDiscount 	= sumTotalDiscount + Double.parseDouble(details[contador][0]) * Double.parseDouble(details[contador][4]);
					sumTotalTax 		= sumTotalTax + Double.parseDouble(details[contador][5]);
					
					contador++;
				} while (cursor.moveToNext());
			}
			if (cursor!= null && !cursor.isClosed())
				cursor.close();
			odbAdapter.close();
		} catch (Exception e) {
			response = false;
		}
		return response;
	}
	
}
