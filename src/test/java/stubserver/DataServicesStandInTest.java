package stubserver;

import android.app.Application;
import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dordavia.sling.Start;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The data-service stand-ins (stubs/sdk) against the stub server: two clients share the database; S3 keeps files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataServicesStandInTest {

    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, options(server.url() + "/db"));
    }

    @After
    public void stopServer() {
        FirebaseApp.clearInstancesForTest();
        server.stop();
    }

    @Test
    public void valueWrittenByOneClientReachesListenerOfAnother() {
        FirebaseApp otherClient = FirebaseApp.initializeApp(context, options(server.url() + "/db"), "other");
        final List<Object> seen = new ArrayList<>();
        DatabaseReference watched = FirebaseDatabase.getInstance(otherClient).getReference().child("chats").child("c1");
        ValueEventListener listener = watched.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                fail(error.getMessage());
            }
        });
        assertTrue(Start.waitFor(() -> seen.size() == 1));

        FirebaseDatabase.getInstance().getReference().child("chats/c1").setValue(Collections.singletonMap("text", "hello"));

        assertTrue(Start.waitFor(() -> seen.size() == 2));
        assertNull(seen.get(0));
        assertEquals(Collections.singletonMap("text", "hello"), seen.get(1));
        watched.removeEventListener(listener);
    }

    @Test
    public void uploadedFileDownloadsBack() throws Exception {
        TransferUtility utility = TransferUtility.builder().context(context)
                .s3Client(new AmazonS3Client(new CognitoCachingCredentialsProvider(context, "pool", Regions.US_WEST_2),
                        Region.getRegion("us-west-2"), new ClientConfiguration()))
                .build();
        byte[] content = new byte[200_000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 31);
        File source = File.createTempFile("upload", ".bin");
        Files.write(source.toPath(), content);
        File target = new File(source.getParent(), source.getName() + ".back");

        List<TransferState> uploadStates = new ArrayList<>();
        utility.upload("bucket", "media/a.bin", source).setTransferListener(recorder(uploadStates));
        assertTrue(Start.waitFor(() -> uploadStates.contains(TransferState.COMPLETED)));

        List<TransferState> downloadStates = new ArrayList<>();
        utility.download("bucket", "media/a.bin", target).setTransferListener(recorder(downloadStates));
        assertTrue(Start.waitFor(() -> downloadStates.contains(TransferState.COMPLETED)));

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(TransferState.IN_PROGRESS, downloadStates.get(0));
        source.delete();
        target.delete();
    }

    private static TransferListener recorder(final List<TransferState> states) {
        return new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                states.add(state);
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                fail(ex.toString());
            }
        };
    }

    private static FirebaseOptions options(String databaseUrl) {
        return new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key")
                .setProjectId("project").setDatabaseUrl(databaseUrl).build();
    }
}
