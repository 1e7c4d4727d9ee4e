/*
 * Prints a daily consolidated sales ticket over Bluetooth from product rows and totals that the
 * caller passes in; it reads no order data itself. The constructor formats the totals, keeps the
 * rows and at once starts printInBackground, whose thread runs doPrint to build the text and send
 * it. Only the printer address and the advisor's info are read from the database, through
 * bdFunctions.
 */
package utils.veldeza.pmarket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import bd.veldeza.pmarket.bdFunctions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.UUID;


public class imprimirResume {
	
	/**
	 * Rows are read by column: 1 is the quantity, 4 the product name and 6 the value. No other
	 * column is used here.
	 */
	String[][] myProductos;
	/**
	 * Totals are kept already formatted with df, ready to print as they are.
	 */
	String myTotalOrdered;
	String myTotalNeto;
	String myIva;
	
	DecimalFormat df = new DecimalFormat("#.#");
	Context mContext;
	
	public imprimirResume(){
		this.printInBackground();
	}
	
	public imprimirResume( String[][] productos, String totalOrdered, String totalNeto, String totalTax, Context mcontext){
		// statsProducts passes null when the day has no sales; the ticket then lists no products.
		this.myProductos = productos == null ? new String[0][] : productos;
		this.myTotalOrdered = totalOrdered;
		// Parsing happens here, so a non-numeric total throws NumberFormatException in the
		// constructor, before any thread starts.
		this.myTotalNeto = df.format(Double.parseDouble(totalNeto));
		this.myIva = df.format(Double.parseDouble(totalTax));
		// Replaces the raw value stored above with the formatted one, so "10250.75" becomes
		// "10250.8".
		this.myTotalOrdered = df.format(Double.parseDouble(totalOrdered));
		
		this.mContext = mcontext;
		this.printInBackground();
	}
	
	
	
	/**
	 * Looper.prepare lets the Toast in doPrint run on this background thread; the quit posted
	 * after the toast's time ends the loop and the thread.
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
	 * Same printer flow as the invoice: it reads the "macPrinter" setting, shows a toast for
	 * "none", and otherwise writes the \r-separated text to one socket.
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
			print_this += "-----------------------------------------------" + "\r";
			utilidades oUtilidades = new utilidades();
			print_this += "Fecha: "+oUtilidades.getDateTime()+"\r\r";
			print_this += "Asesor: "+oBdFunctions.getMyInfoParam(mContext, 1)+
					"   Tel. "+oBdFunctions.getMyInfoParam(mContext, 4)+"\r\r";
			print_this += "CONSOLIDADO DIARIO"+"\r\r";
	        print_this += "-----------------------------------------------" + "\r";
	        
	        
	        int diferencia=0;
	        double sumUnidades = 0;
	        print_this += "Productos\r";
	        // Each line is the quantity padded to 4, the name cut or padded to 30, a space and the
	        // value. A quantity of "2.5" becomes "2.5 ".
	        for (int j = 0; j < myProductos.length; j++) {

	        	if (myProductos[j][1].length()<4){
	        		diferencia = 4 - myProductos[j][1].length();
	        	} else {
	        		diferencia = 0;
	        	}
	        	String tx_codigo = myProductos[j][1];
	        	for (int k = 0; k < diferencia; k++){
	        		tx_codigo = tx_codigo+" ";
	        	}
	        	if (myProductos[j][4].length()<30){
	        		diferencia = 30 - myProductos[j][4].length();
	        	} else {
	        		// The cut name is written back into the array passed to the constructor, so
	        		// the caller's row changes too.
	        		myProductos[j][4] = myProductos[j][4].substring(0,30);
	        		diferencia = 0;
	        	}
	        	String tx_producto = myProductos[j][4];
	        	for (int k = 0; k < diferencia; k++){
	        		tx_producto = tx_producto+" ";
	        	}
	        	String tx_valor = "$"+df.format(Double.parseDouble(myProductos[j][6]));
	        	print_this += tx_codigo + tx_producto+" "+ tx_valor +"\r";
	        	// Column 1 is a summed quantity and may have decimals, e.g. "2.5".
	        	sumUnidades += Double.parseDouble(myProductos[j][1]);
	        }
			print_this += "-----------------------------------------------" + "\r";
			
			// The item count is the number of rows, while units is the sum of column 1: rows of
			// 2.5 and 3 print 5.5 unidades.
			print_this += myProductos.length + " items    "+df.format(sumUnidades)+ " unidades\r";

			print_this += "Subtotal: $" 	+ this.myTotalNeto + "\r";
			print_this += "Iva: $" 			+ this.myIva + "\r";
			print_this += "Total: $" 		+ this.myTotalOrdered + "\r\r\r\r";


			BluetoothDevice printerDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bt_printer);

			if (null != printerDevice) {
				UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				try {
					printerSocket = printerDevice.createRfcommSocketToServiceRecord(applicationUUID);

					printerSocket.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							printerSocket.getInputStream()));
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
							printerSocket.getOutputStream()));

					out.write(print_this);
					out.flush();

					// Waits two seconds after the flush before closing the streams and socket.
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
	
	
	
}
