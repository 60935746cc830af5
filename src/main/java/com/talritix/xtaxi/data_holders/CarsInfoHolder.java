/*
 * Caches cars, companies, per-car reviews and price types fetched through the API, and fills gaps
 * lazily. requestInfo is the hub: for an unknown car it loads the whole car list and then calls
 * itself again for that car. For a known car it notifies carInfoListener and fetches any missing
 * price types, driver photo, company list and, when enabled, reviews. Boolean flags stop a second
 * car, company or photo request from starting while one is running, and getters return what is
 * cached now, possibly null, starting fetches as a side effect.
 */
package com.talritix.xtaxi.data_holders;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.talritix.xtaxi.api.UserTaxiUzApi;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.caches.Cache;
import com.talritix.xtaxi.caches.ImageViewLoader;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.Company;
import com.talritix.xtaxi.json_models.Price;
import com.talritix.xtaxi.json_models.PriceType;
import com.talritix.xtaxi.json_models.Review;

import java.io.File;
import java.util.HashMap;

public class CarsInfoHolder
{
    public interface OnCarInfoGetListener
    {
        void onCarInfoGet(int carId);
    }

    public interface PhotoDownloadListener
    {
        void onPhotoDownload(int carId);
    }

    private SparseArray<Car> cars = new SparseArray<>();
    private SparseArray<Company> companies = new SparseArray<>();
    private SparseArray<Review[]> reviews = new SparseArray<>();
    /**
     * Keyed by price type name, which is what each Price.getType value is checked against.
     */
    private HashMap<String, PriceType> priceTypes = new HashMap<>();

    private boolean requestReviews = false;

    /**
     * While set, requestInfo starts no new request of that kind; each flag is cleared only from a
     * callback of its own request.
     */
    private boolean carsInfoAreRequests = false;
    private boolean companyInfoAreRequests = false;
    private boolean driverPhotoAreRequests = false;

    private PhotoDownloadListener photoListener = new PhotoDownloadListener()
    {
        @Override
        public void onPhotoDownload(int carId) {}
    }; //stub

    private OnCarInfoGetListener carInfoListener = new OnCarInfoGetListener() //stub
    {
        @Override
        public void onCarInfoGet(int carId) {}
    };


    private UserTaxiUzApi api;
    private Cache cache;
    private ImageViewLoader imageViewLoader;

    public CarsInfoHolder(UserTaxiUzApi api, Cache cache, ImageViewLoader imageViewLoader, boolean requestReviews)
    {
        this.api = api;
        this.requestReviews = requestReviews;
        this.cache = cache;
        this.imageViewLoader = imageViewLoader;
        // Price types are requested once up front; requestInfo asks again only when a car has a
        // price type that is not in the map.
        requestPricesTypes();
    }

    public void setRequestReviews(boolean val)
    {
        requestReviews = val;
    }

    public void requestInfo(int carId)
    {
        Car car = cars.get(carId);
        if(car == null)
        {
            BaseApp.log("Car id " + carId + " is null.");
            // Example: requestInfo(7) with nothing cached loads every car; the success callback
            // stores them and calls requestInfo(7) again, which now takes the else branch.
            if(!carsInfoAreRequests)
                requestGeneralInfo(carId);
        }
        else
        {
            // The listener fires before the follow-up fetches, so it sees only what is already
            // cached.
            carInfoListener.onCarInfoGet(carId);
            if(!checkOnPriceTypes(car))
                requestPricesTypes();
            // Photos are cached under the MD5 of their URL, the same key getDriverPhoto reads.
            if(!cache.contain(Cache.md5(car.getDriverPhotoUrl())) && !driverPhotoAreRequests)
                requestDriverPhoto(carId);
            if(companies.get(car.getCompanyId()) == null && !companyInfoAreRequests)
                requestCompaniesInfo();
            if(requestReviews)
                if(reviews.get(carId) == null)
                    requestReviewsInfo(carId);
        }
    }

    public void setCarInfoListener(OnCarInfoGetListener carInfoListener)
    {
        this.carInfoListener = carInfoListener;
    }

    public HashMap<String, PriceType> getPriceTypes()
    {
        return priceTypes;
    }

    public Drawable getDriverPhoto(int carId)
    {
        Drawable drawable = null;
        try
        {
            // An unknown car makes getCar return null, which throws here and leaves drawable null,
            // while also starting requestInfo for that car.
            File photoFile = cache.get(Cache.md5(getCar(carId).getDriverPhotoUrl()));
            drawable = Drawable.createFromPath(photoFile.getPath());
        }
        catch (NullPointerException e) {}
        return drawable;
    }

    public Car getCar(int carId)
    {
        Car res = cars.get(carId);
        // Returns null right away; the fetch it starts fills the cache for a later call.
        if (res == null)
            requestInfo(carId);
        return res;
    }

    public Company getCompany(int carId)
    {
        Company company = null;
        try
        {
            company = companies.get(getCar(carId).getCompanyId());
        }
        catch (NullPointerException e) {}
        return company;
    }

    public Review[] getReviews(int carId)
    {
        Review[] res = reviews.get(carId);
        if(res == null)
            requestReviewsInfo(carId);
        return res;
    }

    public void setDriverPhoto(ImageView view, int carId)
    {
        try
        {
            imageViewLoader.load(view, getCar(carId).getDriverPhotoUrl(), true);
        }
        catch (NullPointerException e) {}
    }

    private void requestPricesTypes()
    {
        api.getPriceTypes(new Callback()
        {
            @Override
            public void call(Object... args)
            {
                PriceType[] types = (PriceType[]) args[0];
                // A fresh map replaces the old one, so a map returned earlier by getPriceTypes
                // keeps its old contents.
                priceTypes = new HashMap<>();
                for(PriceType t : types)
                    priceTypes.put(t.getName(), t);
            }
        }, null, null);
    }

    private void requestDriverPhoto(final int carId)
    {
        driverPhotoAreRequests = true;
        // Only reached from requestInfo after the car was found, so cars.get(carId) is non-null
        // here.
        cache.downloadFile(cars.get(carId).getDriverPhotoUrl(), new Cache.DownloadListener()
        {
            @Override
            public void onFileDownloadFinish(String url, File downloadedFile)
            {
                driverPhotoAreRequests = false;
                // The flag clears on every finish, but the listener hears only of downloads that
                // produced a file.
                if(downloadedFile != null)
                    photoListener.onPhotoDownload(carId);
            }
        });
    }

    private void requestReviewsInfo(final int carId)
    {
        // Errors go to an AutoLoginWrapper with no inner callback: authorization failures trigger
        // re-login, and other errors are only logged.
        api.getReviews(carId, new Callback()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void call(Object... args)
            {
                Review[] reviewsArr = (Review[]) args[0];
                // Each response stores the whole array for the car, replacing any earlier one.
                reviews.put(carId, reviewsArr);
            }
        }, new AutoLoginWrapper(null), null);
    }
    
    private void requestCompaniesInfo()
    {
        companyInfoAreRequests = true;
        api.getCompanies(new Callback()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void call(Object... args)
            {
                Company[] comArr = (Company[]) args[0];
                // Companies are merged by id rather than replaced, so entries from earlier
                // responses stay.
                for(Company com : comArr)
                    companies.put(com.getId(), com);
            }
        }, new AutoLoginWrapper(null), new Callback()
        {
            @Override
            public void call(Object... args)
            {
                companyInfoAreRequests = false;
            }
        });
    }

    private void requestGeneralInfo(final int carId)
    {
        carsInfoAreRequests = true;
        api.getCars(new Callback()
        {
            @Override
            public void call(Object... args)
            {
                BaseApp.log("Cars getted.");
                Car[] carArr = (Car[]) args[0];
                for (Car car : carArr)
                {
                    cars.put(car.getId(), car);
                    BaseApp.log("Cars put.");
                }
                // Re-enters requestInfo for the car that triggered the load; if that id is missing
                // from the response, it takes the null branch again and issues a request only if
                // the flag has already been cleared.
                requestInfo(carId);
            }
        }, new AutoLoginWrapper(null), new Callback()
        {
            @Override
            public void call(Object... args)
            {
                carsInfoAreRequests = false;
            }
        });
    }

    private boolean checkOnPriceTypes(Car car)
    {
        // Returns false as soon as one price type is unknown; a car with no prices counts as
        // covered.
        for(Price p : car.getPrices())
            if (!priceTypes.containsKey(p.getType()))
                return false;

        return true;
    }
}
