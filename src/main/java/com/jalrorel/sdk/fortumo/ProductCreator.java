package com.jalrorel.sdk.fortumo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads what Product.writeToParcel writes: a flag, then the product's bytes. A product that could
 * not be written comes back as null.
 */
final class ProductCreator implements Parcelable.Creator<FortumoBase.Product>
{
    @Override
    public FortumoBase.Product createFromParcel(Parcel source)
    {
        // Any flag other than 1 means no product was written, so no bytes follow and none are
        // read.
        if (source.readInt() != 1) return null;
        try
        {
            FortumoBase.Product product = new FortumoBase.Product();
            product.readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            return product;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    public FortumoBase.Product[] newArray(int size)
    {
        return new FortumoBase.Product[size];
    }
}
