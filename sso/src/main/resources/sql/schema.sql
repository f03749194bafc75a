-- SSO server tables (MariaDB / MySQL)
CREATE TABLE IF NOT EXISTS sys_user (
  id INT PRIMARY KEY AUTO_INCREMENT,
  uac_id VARCHAR(64),
  user_name VARCHAR(64) NOT NULL UNIQUE,
  user_pwd VARCHAR(64),
  nick_name VARCHAR(64),
  true_name VARCHAR(64),
  mobile VARCHAR(20),
  email VARCHAR(128),
  avatar VARCHAR(255),
  area_id VARCHAR(32),
  user_level INT,
  user_type INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS data_dic (
  dic_id INT PRIMARY KEY AUTO_INCREMENT,
  dic_name VARCHAR(64) NOT NULL,
  dic_key VARCHAR(64) NOT NULL UNIQUE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS data_dic_enum (
  enum_id INT PRIMARY KEY AUTO_INCREMENT,
  dic_id INT NOT NULL,
  name VARCHAR(64) NOT NULL,
  val VARCHAR(64) NOT NULL,
  auth_val VARCHAR(64) NOT NULL,
  i18n_name VARCHAR(255) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS saas_project_info (
  app_code VARCHAR(64) PRIMARY KEY,
  app_name VARCHAR(128),
  area_id VARCHAR(32),
  custom_param TEXT,
  status INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
