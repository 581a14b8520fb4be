-- Tables of the local H2 database (DB.java), created at start by BackgroundsRatings when
-- missing; existing tables and rows are kept. Comment lines start with "--" and each statement
-- ends with a semicolon.

-- One row per stock background: BACKGROUND_IMAGE_PATH holds <filename>.jpg and its thumbnail
-- T<filename>.jpg. Ratings run from 1 to 5, NULL when not rated.
CREATE TABLE IF NOT EXISTS backgrounds_ratings (
    filename VARCHAR(255) PRIMARY KEY,
    rating_perso INT,
    rating_commu INT,
    usage_count INT DEFAULT 0 NOT NULL
);

-- Pages shared by the community. page_data_filename is the sharing package in the
-- community pages cache folder.
CREATE TABLE IF NOT EXISTS community_pages (
    id INT PRIMARY KEY,
    page_data_filename VARCHAR(255),
    category1 VARCHAR(255),
    "desc" VARCHAR(4000),
    book_part VARCHAR(64)
);

-- Category tree: parent_id is NULL at the top level, where level is 1.
CREATE TABLE IF NOT EXISTS community_page_categories (
    id INT PRIMARY KEY,
    parent_id INT,
    level INT NOT NULL,
    category VARCHAR(255) NOT NULL
);

-- The categories of each page, at every level of its path.
CREATE TABLE IF NOT EXISTS community_pages_categories (
    page_id INT NOT NULL,
    category_id INT NOT NULL,
    PRIMARY KEY (page_id, category_id)
);
