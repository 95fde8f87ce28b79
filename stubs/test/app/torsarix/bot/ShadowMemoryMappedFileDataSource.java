/*
 * Robolectric gap: the phone here cannot mmap, so the APK signature check's reader feeds its
 * digests from a FileChannel instead of a memory-mapped region.
 */
package app.torsarix.bot;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()
                && channel.read(buffer, start + buffer.position()) != -1) {
            // Reads until the region is full or the file ends.
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
                ClassParameter.from(ByteBuffer.class, buffer));
    }
}
