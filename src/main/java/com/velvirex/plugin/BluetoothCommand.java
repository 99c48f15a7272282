/*
 * Runs Bluetooth GATT reads, characteristic writes and descriptor writes one after another through
 * a single static queue shared by every connection. The static read, write and writeDescriptor
 * methods enqueue a command and start it at once only if the queue was empty; after each finished
 * operation removeLast must drop the head and start the next. When the GATT call is refused, run
 * either advances the queue itself or reports GATT_FAILURE to the static callback, then
 * disconnects and closes that gatt.
 */
package com.velvirex.plugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

public class BluetoothCommand {
    public enum Action {
        Read,
        Write,
        WriteDescriptor
    }

    private BluetoothGatt gatt;
    /**
     * Holds a BluetoothGattCharacteristic for Read and Write, or a BluetoothGattDescriptor for
     * WriteDescriptor; run casts it to match action.
     */
    private Object object;
    private Action action;
    /**
     * The head is the command last started; every access synchronizes on this queue.
     */
    private static Queue<BluetoothCommand> commands = new ArrayDeque<>();

    /**
     * When set, refused operations are reported through it as GATT_FAILURE instead of removeLast
     * being called here.
     */
    public static BluetoothGattCallback callback;

    private BluetoothCommand(BluetoothGatt gatt, Object object, Action action){
        this.gatt = gatt;
        this.object = object;
        this.action = action;
    }

    private void run(){
        switch(action){
            case Read:
                // A false result means the operation was not started.
                if (!gatt.readCharacteristic((BluetoothGattCharacteristic) object)) {
                    Log.d("RoboPlugin", "readCharacteristic failed!");
                    if (callback == null) {
                        removeLast(gatt);
                    } else {
                        callback.onCharacteristicRead(gatt, (BluetoothGattCharacteristic) object, BluetoothGatt.GATT_FAILURE);
                    }
                    // Both branches end here, so a refused command always closes its gatt.
                    gatt.disconnect();
                    gatt.close();
                }
                break;
            case Write:
                if (!gatt.writeCharacteristic((BluetoothGattCharacteristic) object)) {
                    Log.d("RoboPlugin", "writeCharacteristic failed!");
                    if (callback == null) {
                        removeLast(gatt);
                    } else {
                        callback.onCharacteristicWrite(gatt, (BluetoothGattCharacteristic) object, BluetoothGatt.GATT_FAILURE);
                    }
                    gatt.disconnect();
                    gatt.close();
                }
                break;
            case WriteDescriptor:
                if (!gatt.writeDescriptor((BluetoothGattDescriptor) object)) {
                    Log.d("RoboPlugin", "writeDescriptor failed!");
                    if (callback == null) {
                        removeLast(gatt);
                    } else {
                        callback.onDescriptorWrite(gatt, (BluetoothGattDescriptor) object, BluetoothGatt.GATT_FAILURE);
                    }
                    gatt.disconnect();
                    gatt.close();
                }
                break;
            default:
                break;
        }
    }

    public static void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        addCommand(new BluetoothCommand(gatt, characteristic, Action.Read));
    }
    public static void write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        addCommand(new BluetoothCommand(gatt, characteristic, Action.Write));
    }
    public static void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor){
        addCommand(new BluetoothCommand(gatt, descriptor, Action.WriteDescriptor));
    }
    /**
     * Clears the head as well; a late removeLast for it then finds another gatt's command at the
     * head, or an empty queue, and leaves nothing in motion it should not.
     */
    public static void resetQueue(){
        synchronized(commands) {
            commands.clear();
        }
    }

    private static void addCommand(BluetoothCommand command){
        boolean isEmpty;
        synchronized(commands){
            // Checked before offer under the same lock, so only a command that finds the queue
            // empty starts itself; the rest wait for removeLast.
            isEmpty = commands.isEmpty();
            commands.offer(command);
        }
        if (isEmpty) {
            // Runs after the lock is released, so the GATT call and its failure handling hold no
            // queue lock.
            command.run();
        }
    }

    /**
     * Removes the head, which is the command that just finished on gatt, then starts the next one.
     * It must be called once per completed operation, or the queue stalls. A late answer on another
     * gatt, whose commands a reset dropped, leaves the queue as it is.
     */
    public static void removeLast(BluetoothGatt gatt){
        BluetoothCommand command;
        synchronized(commands) {
            // Example: queue [A, B] both on g; removeLast(g) polls A, peeks B and runs B.
            if (commands.peek() != null && commands.peek().gatt != gatt)
                return;
            commands.poll();
            command = commands.peek();
        }
        if (command != null) {
            command.run();
        }
    }
}
