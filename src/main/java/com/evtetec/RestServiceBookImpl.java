package com.evtetec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RestServiceBook in Java: get fetches one book, puts it into the catalogue and hands it to the
 * listener (when there is one) through the run loop; a failure is only logged.
 */
final class RestServiceBookImpl extends RestServiceBook {
    final BookListener mListener;

    RestServiceBookImpl(BookListener listener) {
        mListener = listener;
    }

    @Override
    public void get(String bookId) {
        Core.work(() -> {
            JSONObject found;
            try {
                found = Http.getObject("books/" + Http.enc(bookId));
            } catch (Http.Failure f) {
                Core.log("book " + bookId + " not fetched", f);
                return;
            }
            // The store is locked only after the network call, since the lock must never be held
            // while blocking.
            Store store = Core.store();
            synchronized (store) {
                JSONArray books = store.array("books");
                int i = 0;
                while (i < books.length() && !Json.str(books.optJSONObject(i), "id").equals(Json.str(found, "id"))) i++;
                try {
                    // An existing entry is replaced in place, so fetching the same book again
                    // never adds a second copy.
                    books.put(i, found);
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                store.changed();
            }
            Book book = Json.book(found);
            if (mListener != null) RunLoop.post(() -> mListener.update(book));
        });
    }
}
