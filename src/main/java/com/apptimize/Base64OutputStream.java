/*
 * Wraps an output stream and Base64-encodes or decodes bytes as they are written, with bit 1 of
 * the options choosing encoding and its absence choosing decoding. Single-byte writes build up a
 * small buffer, three raw bytes when encoding or four significant characters when decoding, and
 * each full buffer goes through Base64Codec before being passed to the wrapped stream. Bulk writes
 * feed bytes into the single-byte path, and a suspended stream passes bytes through unchanged.
 * finish, which close calls, must run so that a partial encoding group still reaches the output.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {

    private boolean encode;
    private int position;
    private byte[] buffer;
    private int bufferSize;
    private int lineLength;
    private boolean breakLines;
    private byte[] encodedBuffer;
    private boolean suspended;
    private int options;
    private byte[] decodabet;

    
    public Base64OutputStream( OutputStream out, int options ) {
        super( out );
        boolean flag = Apptimize.w;
        // Bit 8 turns on a newline after each 76 encoded characters, and bit 1 picks encoding over
        // decoding.
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        // Encoding gathers 3 input bytes into 4 characters, and decoding gathers 4 characters into
        // at most 3 bytes, so the buffer holds exactly one group.
        this.bufferSize = encode ? 3 : 4;
        this.buffer = new byte[ this.bufferSize ];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        // Shared scratch space that holds the 4 characters from encode3to4 or the decoded bytes
        // from decode4to3, so each group is converted without allocating.
        this.encodedBuffer = new byte[ 4 ];
        
        this.options = options;
        // Used only on the decoding path to sort input characters: entries above WHITE_SPACE are
        // significant, WHITE_SPACE itself is skipped, and anything else is rejected.
        this.decodabet = Base64Codec.decodabetFor(options);
        if (Counter.count != 0) {
            Apptimize.w = !flag;
        }
    }   

    @Override
    public void write(int theByte) throws IOException {
        boolean flag = Apptimize.w;
        // While suspended, bytes go to the wrapped stream as they are and the group buffer is left
        // untouched.
        if (this.suspended) {               
            this.out.write( theByte );
            return;
        }
        
        if( this.encode ) {
            this.buffer[ this.position++ ] = (byte) theByte;
            if( this.position < this.bufferSize ) {
                return;
            }   
            
            this.out.write( Base64Codec.encode3to4( this.encodedBuffer, this.buffer, this.bufferSize, this.options ));
            // Each group adds 4 characters, so after 19 groups the count reaches 76 and, with line
            // breaking on, a newline is written and the count starts over.
            this.lineLength += 4;
            
            if( this.breakLines && this.lineLength >= 76 ) {
                this.out.write( '\n' );
                this.lineLength = 0;
            }   
            
            this.position = 0;
            if (!flag) {
                return;
            }
        }   
        
        // Masking with 0x7f keeps any int inside the 128-entry table, so byte 0xC1 is looked up at
        // entry 0x41.
        if (this.decodabet[ theByte & 0x7f ] > Base64Codec.WHITE_SPACE) {
            this.buffer[ this.position++ ] = (byte) theByte;
            if( this.position < this.bufferSize ) {
                return;
            }   
            
            // The returned count bounds the write, so only the bytes that decode4to3 produced are
            // passed on.
            int len = Base64Codec.decode4to3( this.buffer, 0, this.encodedBuffer, 0, this.options );
            this.out.write(this.encodedBuffer, 0, len);
            
            this.position = 0;
            if (!flag) {
                return;
            }
        }   
        
        // Only characters the table marks as whitespace are dropped silently here, and any other
        // non-significant character ends the write with an IOException.
        if (this.decodabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) { 
            throw new IOException(strings[0]);
        }
    }

    @Override
    public void write( byte[] theBytes, int off, int len ) throws IOException {
        boolean flag = Apptimize.w;

        if( this.suspended ) {
            this.out.write( theBytes, off, len );
            return;
        }   
        
        // Each byte goes through write(int), so grouping and line breaks work the same as for
        // single-byte writes.
        int i = 0; while( i < len ) {
            write( theBytes[ off + i ] );
            i++;
            if (flag) {
                break;
            } }
    }
    
    public void finish() throws IOException {
        // With nothing pending, finish does nothing, so calling it more than once is harmless.
        if( this.position > 0) {
            if( this.encode ) {
                // Passes the pending count rather than the group size, so 1 or 2 leftover bytes
                // are encoded as a short final group.
                this.out.write( Base64Codec.encode3to4( this.encodedBuffer, this.buffer, this.position, this.options ));
                this.position = 0;
                if (!Apptimize.w) {
                    return;
                }
            }
            // Reached when a partial group is still pending on the decoding path, because an
            // incomplete set of characters cannot be decoded.
            throw new IOException( strings[1] );
        }   
    }

    @Override
    public void close() throws IOException {
        // Flushes before the wrapped stream closes, because pending bytes could no longer be
        // written after that.
        finish();
        
        super.close();
        
        // Clearing buffer and out means any later write dereferences null instead of writing to a
        // closed stream.
        this.buffer = null;
        this.out    = null;
    }


    private static final String[] strings;


    // decodes the string table
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            int i = 0;
            while (i < data.length) {
                int n;
                // The key repeats every five characters, so position 5 uses the same key as
                // position 0.
                switch (i % 5) {
                    case 0:
                        n = 118;
                        break;
                    case 1:
                        n = 74;
                        break;
                    case 2:
                        n = 16;
                        break;
                    case 3:
                        n = 2;
                        break;
                    default:
                        n = 57;
                        break;
                }
                data[i] = (char) (data[i] ^ n);
                i++;
            }
            decoded[index] = new String(data).intern();
        }
        strings = decoded;
    }

}
