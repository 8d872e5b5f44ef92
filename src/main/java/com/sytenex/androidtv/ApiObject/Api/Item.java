/*
 * Item is a Gson-mapped, Serializable model of one content entry from an API response, and it can
 * nest further Items, so one parsed response forms a tree. Each annotated field takes the JSON key
 * named in its @SerializedName. Most getters return the parsed value unchanged. A few fields are
 * declared Object because their JSON shape varies, and getType, getSubType, getMainTopic and
 * getTopicsName turn whatever Gson produced into one typed result or null. The transient fields
 * are never read from JSON and are left to callers to set. Equality and hashing use only the id.
 */
package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Java serialization of an Item also writes every non-transient nested value (Previews, PubState,
 * ProgramInfo, Genero, MediaStatus and the Object fields), so each of those must be Serializable
 * or writing the Item throws NotSerializableException.
 */
public class Item implements Serializable {
    /**
     * A fixed UID keeps stored serialized Items readable across builds as long as it is unchanged;
     * changing it makes reading older serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = -6721836272594980837L;
    /**
     * Child items of a collection, each a full Item. The null initializer stays in place when the
     * key is absent from the JSON, so callers must null-check before iterating.
     */
    @Expose
    @SerializedName("collectionItems")
    private List<Item> collectionItems = null;
    /**
     * A single nested Item, parsed with the same mapping as its parent.
     */
    @Expose
    @SerializedName("itemDestacado")
    private Item itemDestacado;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    /**
     * Kept apart from title; no getter falls back from one key to the other, so a caller wanting
     * either must check both.
     */
    @Expose
    @SerializedName("titulo")
    private String titulo;
    @Expose
    @SerializedName("antetitulo")
    private String antetitulo;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("descripcion")
    private String descripcion;
    @Expose
    @SerializedName("promoTitle")
    private String promoTitle;
    @Expose
    @SerializedName("promoText")
    private String promoText;
    @Expose
    @SerializedName("promoDesc")
    private String promoDesc;
    @Expose
    @SerializedName("previews")
    private Previews previews;
    @Expose
    @SerializedName("etiqueta")
    private String etiqueta;
    @Expose
    @SerializedName("plataforma")
    private String plataforma;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("imagen")
    private String imagen;
    @Expose
    @SerializedName("allowedInCountry")
    private String allowedInCountry;
    @Expose
    @SerializedName("inicio")
    private String inicio;
    @Expose
    @SerializedName("fin")
    private String fin;
    @Expose
    @SerializedName("hora")
    private String hora;
    /**
     * Declared Object because the value may arrive as a JSON object or a plain string. Gson then
     * stores an object as a LinkedTreeMap with numbers as Double, which getType must convert.
     */
    @Expose
    @SerializedName("type")
    private Object type;
    /**
     * Same untyped storage as type; getSubType converts it.
     */
    @Expose
    @SerializedName("subType")
    private Object subType;
    @Expose
    @SerializedName("pubState")
    private PubState pubState;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("thumb")
    private String thumb;
    @Expose
    @SerializedName("thumb_vertical")
    private String thumbVertical;
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * Primitive, so an absent key leaves 0, not null.
     */
    @Expose
    @SerializedName("totalItems")
    private int totalItems;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("idList")
    private String idList;
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("listItemsId")
    private List<String> listItemsId = null;
    @Expose
    @SerializedName("modificationDate")
    private String modificationDate;
    /**
     * Exposed through isComplete and setComplete rather than a get-prefixed pair.
     */
    @Expose
    @SerializedName("isComplete")
    private boolean isComplete;
    @Expose
    @SerializedName("template")
    private String template;
    @Expose
    @SerializedName("dateOfEmission")
    private String dateOfEmission;
    @Expose
    @SerializedName("duration")
    private long duration;
    @Expose
    @SerializedName("shortTitle")
    private String shortTitle;
    @Expose
    @SerializedName("shortDescription")
    private String shortDescription;
    @Expose
    @SerializedName("htmlShortUrl")
    private String htmlShortUrl;
    @Expose
    @SerializedName("htmlUrl")
    private String htmlUrl;
    @Expose
    @SerializedName("mainCategoryRef")
    private String mainCategoryRef;
    @Expose
    @SerializedName("imageSEO")
    private String imageSEO;
    @Expose
    @SerializedName("programRef")
    private String programRef;
    @Expose
    @SerializedName("contentType")
    private String contentType;
    @Expose
    @SerializedName("temporadasRef")
    private String temporadasRef;
    @Expose
    @SerializedName("temporada")
    private String temporada;
    @Expose
    @SerializedName("temporadaId")
    private String temporadaId;
    @Expose
    @SerializedName("seasonTitle")
    private String seasonTitle;
    @Expose
    @SerializedName("temporadaOrden")
    private String temporadaOrden;
    @Expose
    @SerializedName("programInfo")
    private ProgramInfo programInfo;
    @Expose
    @SerializedName("episode_number")
    private String episodeNumber;
    @Expose
    @SerializedName("episode")
    private int episode;
    @Expose
    @SerializedName("longTitle")
    private String longTitle;
    @Expose
    @SerializedName("logo")
    private String logo;
    @Expose
    @SerializedName("logo2")
    private String logo2;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("imgBackground")
    private String imgBackground;
    @Expose
    @SerializedName("imgBackground2")
    private String imgBackground2;
    @Expose
    @SerializedName("imgPoster")
    private String imgPoster;
    @Expose
    @SerializedName("imgPoster2")
    private String imgPoster2;
    @Expose
    @SerializedName("imgPortada")
    private String imgPortada;
    @Expose
    @SerializedName("imgPortada2")
    private String imgPortada2;
    @Expose
    @SerializedName("imgCol")
    private String imgCol;
    @Expose
    @SerializedName("imgCol2")
    private String imgCol2;
    @Expose
    @SerializedName("imgCol3")
    private String imgCol3;
    @Expose
    @SerializedName("imgBanner")
    private String imgBanner;
    @Expose
    @SerializedName("imgBanner2")
    private String imgBanner2;
    @Expose
    @SerializedName("imgPinta")
    private String imgPinta;
    /**
     * Another nested Item, reached through getVertical; like the other nested Items it may be
     * null.
     */
    @Expose
    @SerializedName("vertical")
    private Item vertical;
    @Expose
    @SerializedName("publicationDate")
    private String publicationDate;
    @Expose
    @SerializedName("subtitleRef")
    private String subtitleRef;
    @Expose
    @SerializedName("mainTopicUid")
    private String mainTopicUid;
    @Expose
    @SerializedName("uri")
    private String uri;
    /**
     * ctvId and oldCtvId are ints, so a missing value reads as 0.
     */
    @Expose
    @SerializedName("ctvId")
    private int ctvId;
    @Expose
    @SerializedName("oldCtvId")
    private int oldCtvId;
    @Expose
    @SerializedName("uid")
    private String uid;
    @Expose
    @SerializedName("permalink")
    private String permalink;
    @Expose
    @SerializedName("longDescription")
    private String longDescription;
    @Expose
    @SerializedName("emission")
    private String emission;
    @Expose
    @SerializedName("expirationDate")
    private String expirationDate;
    @Expose
    @SerializedName("outOfEmission")
    private boolean outOfEmission;
    @Expose
    @SerializedName("orden")
    private int orden;
    @Expose
    @SerializedName("numEpisodes")
    private int numEpisodes;
    @Expose
    @SerializedName("imagePodcast")
    private String imagePodcast;
    @Expose
    @SerializedName("channel")
    private Item channel;
    @Expose
    @SerializedName("seasons")
    private List<Item> seasons;
    @Expose
    @SerializedName("ageRangeUid")
    private String ageRangeUid;
    @Expose
    @SerializedName("ageRange")
    private String ageRange;
    @Expose
    @SerializedName("seccionesRef")
    private String seccionesRef;
    @Expose
    @SerializedName("agrupadoresRef")
    private String agrupadoresRef;
    @Expose
    @SerializedName("videosRef")
    private String videosRef;
    @Expose
    @SerializedName("audiosRef")
    private String audiosRef;
    @Expose
    @SerializedName("multimediasRef")
    private String multimediasRef;
    @Expose
    @SerializedName("relacionadosRef")
    private String relacionadosRef;
    @Expose
    @SerializedName("otherChannelsRef")
    private String otherChannelsRef;
    @Expose
    @SerializedName("childrenInfoRef")
    private String childrenInfoRef;
    @Expose
    @SerializedName("relatedByLangRef")
    private String relatedByLangRef;
    /**
     * Missing timestamps read as 0.
     */
    @Expose
    @SerializedName("publicationDateTimestamp")
    private long publicationDateTimestamp;
    @Expose
    @SerializedName("sgce")
    private String sgce;
    @Expose
    @SerializedName("nombre")
    private String nombre;
    @Expose
    @SerializedName("presentador")
    private String presentador;
    @Expose
    @SerializedName("idGolumi")
    private String idGolumi;
    @Expose
    @SerializedName("idAsset")
    private String idAsset;
    @Expose
    @SerializedName("idPrograma")
    private String idPrograma;
    @Expose
    @SerializedName("classDirecto")
    private String classDirecto;
    @Expose
    @SerializedName("horaFin")
    private String horaFin;
    @Expose
    @SerializedName("canal")
    private String canal;
    @Expose
    @SerializedName("kantar")
    private String kantar;
    /**
     * Null when the key is absent; getGeneros hands out this same list reference.
     */
    @Expose
    @SerializedName("generos")
    private List<Genero> generos = null;
    @Expose
    @SerializedName("idWiki")
    private String idWiki;
    @Expose
    @SerializedName("idImdb")
    private String idImdb;
    @Expose
    @SerializedName("disabledAlacarta")
    private boolean disabledAlacarta;
    @Expose
    @SerializedName("lastMultimedia")
    private Item lastMultimedia;
    @Expose
    @SerializedName("lastNews")
    private Item lastNews;
    @Expose
    @SerializedName("isFake")
    private boolean isFake;
    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("titleText")
    private String titleText;
    @Expose
    @SerializedName("thumbnailer")
    private boolean thumbnailer;
    @Expose
    @SerializedName("urlRadio")
    private String urlRadio;
    @Expose
    @SerializedName("live")
    private boolean live;
    @Expose
    @SerializedName("porcentaje")
    private int porcentaje;
    @Expose
    @SerializedName("begintime")
    private String begintime;
    @Expose
    @SerializedName("parentalRating")
    private String parentalRating;
    @Expose
    @SerializedName("original_episode_name")
    private String originalEpisodeName;
    @Expose
    @SerializedName("original_event_name")
    private String originalEventName;
    @Expose
    @SerializedName("casting")
    private String casting;
    @Expose
    @SerializedName("mediaStatus")
    private MediaStatus mediaStatus;
    /**
     * Transient, so Gson skips it by default and Java serialization does not write it; after a
     * serialized Item is read back, recoData is null until setRecoData is called again.
     */
    private transient RecoData recoData;
    /**
     * Stored untyped; getMainTopic returns it only when it arrived as a string.
     */
    @Expose
    @SerializedName("mainTopic")
    private Object mainTopic;
    /**
     * Stored untyped; getTopicsName only accepts a JSON array.
     */
    @Expose
    @SerializedName("topicsName")
    private Object topicsName;
    @Expose
    @SerializedName("consumption")
    private String consumption;
    @Expose
    @SerializedName("nav-pag_name")
    private String navPagName;
    @Expose
    @SerializedName("nav-pag_url")
    private String navPagUrl;
    @Expose
    @SerializedName("tipo")
    private String tipo;
    @Expose
    @SerializedName("notDownloadable")
    private boolean notDownloadable;
    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("imageLiveUrl")
    private String imageLiveUrl;
    @Expose
    @SerializedName("imageActive")
    private int imageActive;
    @Expose
    @SerializedName("asset")
    private Item asset;
    @Expose
    @SerializedName("eventDescription")
    private String eventDescription;
    @Expose
    @SerializedName("programType")
    private String programType;
    @Expose
    @SerializedName("programTypeID")
    private String programTypeID;
    @Expose
    @SerializedName("showFragments")
    private boolean showFragments;
    @Expose
    @SerializedName("showMan")
    private String showMan;
    @Expose
    @SerializedName("director")
    private String director;
    @Expose
    @SerializedName("producedBy")
    private String producedBy;

    @Expose
    @SerializedName("src")
    private String src;
    @Expose
    @SerializedName("lang")
    private String lang;

    /**
     * paidContent, hasDRM and requireLogged are primitives, so each reads false when its key is
     * missing.
     */
    @Expose
    @SerializedName("paidContent")
    private boolean paidContent; // true, false
    @Expose
    @SerializedName("hasDRM")
    private boolean hasDRM; // true, false
    @Expose
    @SerializedName("requireLogged")
    private boolean requireLogged; // true, false

    /**
     * Transient and not parsed, so it is null until a caller sets it and is lost on Java
     * serialization.
     */
    private transient String viewFromInitLiveUrl;

    /**
     * Transient position set by callers. Java deserialization does not rerun this initializer, but
     * the int still comes back as 0.
     */
    private transient int portadaLinksPosition = 0;

    public Item getItemDestacado() {
        return itemDestacado;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller are visible in
     * this Item.
     */
    public List<Item> getCollectionItems() {
        return collectionItems;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrlRadio() {
        return urlRadio;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getAntetitulo() {
        return antetitulo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProgramType() {
        return programType;
    }

    public String getProgramTypeID() {
        return programTypeID;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public String getDirector() {
        return director;
    }

    public String getProducedBy() {
        return producedBy;
    }

    public String getShowMan() {
        return showMan;
    }

    public String getInicio() {
        return inicio;
    }

    public String getFin() {
        return fin;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getPromoTitle() {
        return promoTitle;
    }

    /**
     * Upper-cases on every call, using Locale.ROOT so the result does not depend on the device
     * language; for example "Estreno" becomes "ESTRENO". A null value stays null.
     */
    public String getPromoText() {
        return promoText != null ? promoText.toUpperCase(Locale.ROOT) : null;
    }

    public String getPromoDesc() {
        return promoDesc;
    }

    public Previews getPreviews() {
        return previews;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public String getImagen() {
        return imagen;
    }

    public String getImage() {
        return image;
    }

    public String getHora() {
        return hora;
    }

    public String getHoraFin() {
        return horaFin;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getThumb() {
        return thumb;
    }

    public String getThumbVertical() {
        return thumbVertical;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getIdAsset() {
        return idAsset;
    }

    public void setIdAsset(String idAsset) {
        this.idAsset = idAsset;
    }

    public String getClassDirecto() {
        return classDirecto;
    }

    public String getIdPrograma() {
        return idPrograma;
    }

    public void setIdPrograma(String idPrograma) {
        this.idPrograma = idPrograma;
    }

    public String getUrl() {
        return url;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public String getName() {
        return name;
    }

    public String getIdList() {
        return idList;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getListItemsId() {
        return listItemsId;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public String getTemplate() {
        return template;
    }

    public void setDateOfEmission(String dateOfEmission) {
        this.dateOfEmission = dateOfEmission;
    }

    public String getDateOfEmission() {
        return dateOfEmission;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getHtmlShortUrl() {
        return htmlShortUrl;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getMainCategoryRef() {
        return mainCategoryRef;
    }

    public String getImageSEO() {
        return imageSEO;
    }

    public String getProgramRef() {
        return programRef;
    }

    public String getContentType() {
        // Never returns null: an absent content type comes back as "", so callers can call equals
        // or isEmpty on the result directly.
        return contentType == null ? "" : contentType;
    }

    public String getTemporadasRef() {
        return temporadasRef;
    }

    public String getTemporada() {
        return temporada;
    }

    public String getTemporadaOrden() {
        return temporadaOrden;
    }

    public ProgramInfo getProgramInfo() {
        return programInfo;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public int getEpisode() {
        return episode;
    }

    public String getTemporadaId() {
        return temporadaId;
    }

    public String getSeasonTitle() {
        return seasonTitle;
    }

    public void setType(Object type) {
        this.type = type;
    }

    /**
     * Builds a Type from whatever was stored. A Type is returned as is. A map such as {id: 3.0,
     * name: "Video"} gives id "3.0", which is parsed to 3.0 and truncated to 3, with name "Video";
     * a fractional 3.7 would also give 3. A plain string gives a Type with id 0 and the string as
     * its name. Any other shape, or a map without id ("null" fails parseDouble and the exception
     * is swallowed), yields null. A map without name gives the literal name "null". Map and string
     * cases create a new Type on each call, so edits to that result are not kept.
     */
    public Type getType() {
        try {
            if (type != null) {
                if (type instanceof Type) {
                    return (Type) type;
                } else if (type instanceof LinkedTreeMap) {
                    LinkedTreeMap linkedTreeMap = (LinkedTreeMap) this.type;
                    String ID = String.valueOf(linkedTreeMap.get("id"));
                    int idT = (int) Double.parseDouble(ID);
                    String nameT = String.valueOf(linkedTreeMap.get("name"));
                    Type type = new Type();
                    type.setId(idT);
                    type.setName(nameT);
                    return type;
                } else if (type instanceof String) {
                    Type type = new Type();
                    type.setId(0);
                    type.setName(String.valueOf(this.type));
                    return type;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same conversion as getType, but with no string branch, so a subType that arrived as a plain
     * string returns null. A map {id: 12.0, name: "Clip"} gives id 12, name "Clip".
     */
    public SubType getSubType() {
        try {
            if (subType != null) {
                if (subType instanceof SubType) {
                    return (SubType) subType;
                } else if (subType instanceof LinkedTreeMap) {
                    LinkedTreeMap linkedTreeMap = (LinkedTreeMap) this.subType;
                    String ID = String.valueOf(linkedTreeMap.get("id"));
                    int idST = (int) Double.parseDouble(ID);
                    String nameST = String.valueOf(linkedTreeMap.get("name"));
                    SubType subType = new SubType();
                    subType.setId(idST);
                    subType.setName(nameST);
                    return subType;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The remaining plain getters return stored values untouched: null for absent object fields, 0
     * or false for absent primitives.
     */
    public PubState getPubState() {
        return pubState;
    }

    public String getLanguage() {
        return language;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public String getSubtitleRef() {
        return subtitleRef;
    }

    public String getMainTopicUid() {
        return mainTopicUid;
    }

    public String getUri() {
        return uri;
    }

    public int getCtvId() {
        return ctvId;
    }

    public int getOldCtvId() {
        return oldCtvId;
    }

    public String getUid() {
        return uid;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getEmission() {
        return emission;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public int getOrden() {
        return orden;
    }

    public int getNumEpisodes() {
        return numEpisodes;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo2() {
        return logo2;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImgBackground() {
        return imgBackground;
    }

    public String getImgBackground2() {
        return imgBackground2;
    }

    public String getImgPoster() {
        return imgPoster;
    }

    public String getImgPoster2() {
        return imgPoster2;
    }

    public String getImgPortada() {
        return imgPortada;
    }

    public String getImgPortada2() {
        return imgPortada2;
    }

    public String getImgCol() {
        return imgCol;
    }

    public String getImgCol2() {
        return imgCol2;
    }

    public String getImgCol3() {
        return imgCol3;
    }

    public String getImgBanner() {
        return imgBanner;
    }

    public String getImgBanner2() {
        return imgBanner2;
    }

    public String getImgPinta() {
        return imgPinta;
    }

    public String getImagePodcast() {
        return imagePodcast;
    }

    public void setOutOfEmission(boolean outOfEmission) {
        this.outOfEmission = outOfEmission;
    }

    public boolean isOutOfEmission() {
        return outOfEmission;
    }

    public Item getChannel() {
        return channel;
    }

    public List<Item> getSeasons() {
        return seasons;
    }

    public String getAgeRangeUid() {
        return ageRangeUid;
    }

    public String getAgeRange() {
        return ageRange;
    }

    public String getSeccionesRef() {
        return seccionesRef;
    }

    public String getAgrupadoresRef() {
        return agrupadoresRef;
    }

    public String getVideosRef() {
        return videosRef;
    }

    public String getAudiosRef() {
        return audiosRef;
    }

    public String getMultimediasRef() {
        return multimediasRef;
    }

    public String getRelacionadosRef() {
        return relacionadosRef;
    }

    public String getOtherChannelsRef() {
        return otherChannelsRef;
    }

    public String getChildrenInfoRef() {
        return childrenInfoRef;
    }

    public String getRelatedByLangRef() {
        return relatedByLangRef;
    }

    public long getPublicationDateTimestamp() {
        return publicationDateTimestamp;
    }

    public String getSgce() {
        return sgce;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPresentador() {
        return presentador;
    }

    public String getIdGolumi() {
        return idGolumi;
    }

    public String getCanal() {
        return canal;
    }

    public String getKantar() {
        return kantar;
    }

    public List<Genero> getGeneros() {
        return generos;
    }

    public String getIdWiki() {
        return idWiki;
    }

    public String getIdImdb() {
        return idImdb;
    }

    public boolean isDisabledAlacarta() {
        return disabledAlacarta;
    }

    public Item getLastMultimedia() {
        return lastMultimedia;
    }

    public Item getLastNews() {
        return lastNews;
    }

    public boolean isFake() {
        return isFake;
    }

    public String getText() {
        return text;
    }

    public String getTitleText() {
        return titleText;
    }

    public boolean isThumbnailer() {
        return thumbnailer;
    }

    public void setThumbnailer(boolean thumbnailer) {
        this.thumbnailer = thumbnailer;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public int getPorcentaje() {
        return porcentaje;
    }

    public String getBegintime() {
        return begintime;
    }

    public String getParentalRating() {
        return parentalRating;
    }

    public String getOriginalEventName() {
        return originalEventName;
    }

    public String getOriginalEpisodeName() {
        return originalEpisodeName;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public String getCasting() {
        return casting;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Null unless setRecoData was called on this instance, because the field is transient and
     * never parsed.
     */
    public RecoData getRecoData() {
        return recoData;
    }

    public void setRecoData(RecoData recoData) {
        this.recoData = recoData;
    }

    /**
     * Returns the value only when Gson stored a string; an object or array under this key yields
     * null rather than a converted form.
     */
    public String getMainTopic() {
        try {
            if (mainTopic instanceof String) {
                return String.valueOf(mainTopic);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a new list on each call, converting each element with String.valueOf. Because Gson
     * parses untyped numbers as Double, a numeric topic 5 becomes "5.0", and a null element
     * becomes "null". Anything other than a JSON array gives null. Edits to the returned list do
     * not affect this Item.
     */
    public List<String> getTopicsName() {
        try {
            if (topicsName instanceof List) {
                List<String> topics = new ArrayList<>();
                for (Object topicName : (List<?>) topicsName) {
                    topics.add(String.valueOf(topicName));
                }
                return topics;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getConsumption() {
        return consumption;
    }

    public String getNavPagName() {
        return navPagName;
    }

    public String getNavPagUrl() {
        return navPagUrl;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean isNotDownloadable() {
        return notDownloadable;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageLiveUrl() {
        return imageLiveUrl;
    }

    public int getImageActive() {
        return imageActive;
    }

    public Item getAsset() {
        return asset;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public boolean isShowFragments() {
        return showFragments;
    }

    /**
     * Takes the last "/" segment of programRef, so "a/b/123" gives "123". String.split drops
     * trailing empty strings, so "a/b/123/" also gives "123". A null ref (NullPointerException) or
     * a ref of only slashes (empty array, so index -1 is out of range) is caught and returns null.
     */
    public String getProgramIdByProgramRef() {
        try {
            String[] aux = getProgramRef().split("/");
            return aux[aux.length - 1];
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * viewFromInitLiveUrl is transient: null until set by a caller, and not carried through
     * serialization.
     */
    public String getViewFromInitLiveUrl() {
        return viewFromInitLiveUrl;
    }

    public void setViewFromInitLiveUrl(String viewFromInitLiveUrl) {
        this.viewFromInitLiveUrl = viewFromInitLiveUrl;
    }

    public String getSrc() {
        return src;
    }

    public String getLang() {
        return lang;
    }

    /**
     * Defaults to allowed. It returns false only when a value exists and Boolean.parseBoolean
     * rejects it, and that parse accepts only "true" in any case. So null or "TRUE" gives true,
     * while "false", "no" or "1" gives false.
     */
    public boolean isAllowedInCountry() {
        try {
            if (allowedInCountry != null && !Boolean.parseBoolean(allowedInCountry)) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public boolean isPaidContent() {
        return paidContent;
    }

    public boolean isHasDRM() {
        return hasDRM;
    }

    /**
     * Starts at 0 and changes only through setPortadaLinksPosition.
     */
    public int getPortadaLinksPosition() {
        return portadaLinksPosition;
    }

    public void setPortadaLinksPosition(int portadaLinksPosition) {
        this.portadaLinksPosition = portadaLinksPosition;
    }

    public boolean isRequireLogged() {
        return requireLogged;
    }

    public Item getVertical() {
        return vertical;
    }

    /**
     * Two Items are equal only when both ids are non-null and equal as strings; all other fields
     * are ignored, and any null id makes the result false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Item) {
            if (this.id != null & ((Item) obj).id != null) {
                return this.id.equals(((Item) obj).id);
            }
        }
        return false;
    }

    /**
     * A null id hashes to 0.
     */
    @Override
    public int hashCode() {
        // Equal items share their id, so they hash alike.
        return id != null ? id.hashCode() : 0;
    }
}
