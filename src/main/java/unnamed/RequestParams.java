package unnamed;

import androidx.core.util.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the parameter lists that ServerUtilities sends.
 */
public final class RequestParams {

    /**
     * The pairs in the order given.
     */
    @SafeVarargs
    public static <A, B> List<Pair<A, B>> listOf(Pair<A, B>... pairs) {
        return Arrays.asList(pairs);
    }
}
